/*
 * Workbook formats, each carrying the file suffix without a dot, for example XLSX gives "xlsx".
 */
package com.norletra.excel;

/**
 * excel类型
 */
public enum ExcelType {
    XLS("xls"),
    XLSX("xlsx");

    private String name;

    ExcelType(String name) {
        this.name = name;
    }

    /**
     * 文件后缀名
     */
    public String getName() {
        return name;
    }
}
