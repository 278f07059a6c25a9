package com.norletra.enums;

/**
 * @Description 枚举 验证Y|N
 */
public enum YesNoEnum {
    /**
     * valueOf accepts only the exact upper-case letters Y and N.
     */
    Y,
    N
}
