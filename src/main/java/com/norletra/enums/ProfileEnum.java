/*
 * Profile names: development, several test variants, several production variants.
 */
package com.norletra.enums;

public enum ProfileEnum {
    development, test, test1, test2, test3, test4, test5, production, production1, production2, production3, production4, production5
}
