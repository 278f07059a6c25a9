package com.norletra.enums;

/**
 * order by的枚举
 */
public enum OrderByEnum {
    /**
     * name() gives the upper-case keyword text ASC or DESC.
     */
    ASC,
    DESC
}
