/*
 * Single-method callback that takes any number of arguments and returns an untyped result.
 */
package com.norletra.vo;

public interface ObjectCallback {

    Object objectCallback(Object... params);

}
