/*
 * Describes one spreadsheet column: its header label, the key naming its value, a numeric scale, a
 * width and an optional value converter. Each shorter constructor delegates down to the
 * five-argument one. Along the way it fills in a null label, scale 0, width 20 or a null converter
 * as needed.
 */
package com.norletra.excel;

/**
 * Excel列设置
 */
public class ExcelColumn {

    /**
     * 默认宽度
     */
    private static int DEFAULT_WIDTH = 20;

    /**
     * Leaves every field at its Java default: width and scale 0, and label, key and converter
     * null, so DEFAULT_WIDTH is not applied here.
     */
    public ExcelColumn() {
    }

    public ExcelColumn(String key) {
        this(null, key);
    }

    /**
     * Argument order matters: (key, scale) yields a null label, that key and scale, width 20 and
     * no converter.
     */
    public ExcelColumn(String key, int scale) {
        this(null, key, scale);
    }

    public ExcelColumn(String label, String key) {
        this(label, key, 0);
    }

    public ExcelColumn(String label, String key, int scale) {
        this(label, key, scale, DEFAULT_WIDTH);
    }

    public ExcelColumn(String label, String key, int scale, int width) {
        this(label, key, scale, width, null);
    }

    /**
     * Here the int is the width, not the scale, and the scale becomes 0; compare the (label, key,
     * scale, width) form.
     */
    public ExcelColumn(String label, String key, int width, ExcelColumnConvert columnConvert) {
        this(label, key, 0, width, columnConvert);
    }

    public ExcelColumn(String label, String key, ExcelColumnConvert columnConvert) {
        this(label, key, 0, DEFAULT_WIDTH, columnConvert);
    }

    public ExcelColumn(String label, String key, int scale, int width, ExcelColumnConvert columnConvert) {
        this.label = label;
        this.key = key;
        this.scale = scale;
        this.width = width;
        this.columnConvert = columnConvert;
    }

    /**
     * 列大小
     */
    private int width;

    /**
     * 列名
     */
    private String label;

    /**
     * 列key
     */
    private String key;

    /**
     * 数字精度
     */
    private int scale;

    /**
     * 列转换
     */
    private ExcelColumnConvert columnConvert;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public ExcelColumnConvert getColumnConvert() {
        return columnConvert;
    }

    public void setColumnConvert(ExcelColumnConvert columnConvert) {
        this.columnConvert = columnConvert;
    }

}
