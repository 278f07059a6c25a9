/*
 * Converts one column value, with an extra data object passed alongside.
 */
package com.norletra.excel;

public interface ExcelColumnConvert {
    Object convert(Object value, Object data);
}
