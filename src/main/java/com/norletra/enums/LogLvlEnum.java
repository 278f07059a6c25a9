/*
 * Four log levels; ordinal order follows the declaration, from DEBUG up to ERROR.
 */
package com.norletra.enums;

/**
 * 日志级别
 */
public enum LogLvlEnum {
    DEBUG,
    INFO,
    WARN,
    ERROR
}
