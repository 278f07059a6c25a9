/*
 * Empty public class in the root package, with no fields or methods.
 */
package com.norletra;

public class Norletra {

}
