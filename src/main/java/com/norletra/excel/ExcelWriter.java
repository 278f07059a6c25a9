/*
 * Builds an Excel workbook from a list of column definitions and row data, then writes it to a
 * stream or a file. A caller chains create() and the setters to fill the fields, then calls
 * writer(). writer() picks the HSSF (XLS) or XSSF workbook class, optionally loads a template from
 * the input stream, adds a new sheet, and writes an optional title row followed by the data rows.
 * One row counter is passed to both row writers, so the data starts directly below the title. Data
 * comes either from a fixed list or page by page from a handler.
 */
package com.norletra.excel;

import com.norletra.util.ReflectUtil;
import com.norletra.util.StringUtil;
import com.norletra.util.Util;
import com.norletra.vo.Page;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelWriter {
    /**
     * Optional template workbook read by writer(); it is closed when writer() finishes.
     */
    private InputStream is;
    private ExcelType type = ExcelType.XLSX;
    private String sheetName;
    private List<ExcelColumn> columns;
    private boolean showTitle = true;
    private int titleHeight = 20;
    private int dataHeight = 20;
    /**
     * Fixed rows; when this list is non-empty it takes precedence and the page handler is not
     * used.
     */
    private List datas;
    /**
     * Paging state that writer() reads and advances; it must be non-null whenever a page handler
     * is set.
     */
    private Page page;
    private ExcelPageDataHandler pageDataHandler;
    /**
     * Destination stream; when both this and outFile are set, the stream wins and the file is
     * never opened.
     */
    private OutputStream os;
    private File outFile;


    private ExcelWriter() {
    }

    public static ExcelWriter create() {
        return new ExcelWriter();
    }

    public ExcelWriter setType(ExcelType type) {
        this.type = type;
        return this;
    }

    /**
     * A null stream is ignored, so a template stream set earlier stays in place.
     */
    public ExcelWriter inputStream(InputStream is) {
        if (is != null) {
            this.is = is;
        }
        return this;
    }

    public ExcelWriter outputStream(OutputStream os) {
        this.os = os;
        return this;
    }

    public ExcelWriter outputFile(File outFile) {
        this.outFile = outFile;
        return this;
    }

    /**
     * Makes the HTTP response the destination, sent as an attachment download. The file name gets
     * the type's extension, so setType must be called before this. The name's bytes in the
     * platform default charset are reread as ISO-8859-1, one character per byte, so they pass
     * unchanged into the header. Any failure is rethrown unchecked.
     */
    public ExcelWriter outputStream(HttpServletResponse response, String fileName) {
        try {
            response.setContentType("multipart/form-data");
            response.setHeader("Content-disposition", "attachment;filename=\"" + new String((fileName + "." + this.type.getName()).getBytes(), "ISO-8859-1") + "\"");
            this.os = response.getOutputStream();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return this;
    }

    public ExcelWriter setSheetName(String sheetName) {
        this.sheetName = sheetName;
        return this;
    }

    /**
     * Appends in order; the position in the list becomes the sheet column index.
     */
    public ExcelWriter addColumn(ExcelColumn column) {
        if (this.columns == null) {
            this.columns = new ArrayList<ExcelColumn>();
        }
        this.columns.add(column);
        return this;
    }

    public ExcelWriter setColumns(List<ExcelColumn> columns) {
        this.columns = columns;
        return this;
    }

    public ExcelWriter setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
        return this;
    }

    public ExcelWriter setTitleHeight(int titleHeight) {
        this.titleHeight = titleHeight;
        return this;
    }

    public ExcelWriter setDataHeight(int dataHeight) {
        this.dataHeight = dataHeight;
        return this;
    }

    public ExcelWriter setDatas(List datas) {
        this.datas = datas;
        return this;
    }

    public ExcelWriter setPage(Page page, ExcelPageDataHandler pageDataHandler) {
        this.page = page;
        this.pageDataHandler = pageDataHandler;
        return this;
    }

    /**
     * Requires an output target and at least one column, and throws before touching any stream if
     * either is missing. Any failure is rethrown unchecked. The finally block closes both the
     * output stream and the template stream, including a stream the caller passed in.
     */
    public void writer() {
        if (this.os == null && this.outFile == null) {
            throw new RuntimeException("输出流或文件不存在");
        }
        if (!Util.isCollectionNotEmpty(this.columns)) {
            throw new RuntimeException("输出列不存在");
        }
        try {
            Workbook workbook;
            if (this.type == ExcelType.XLS) {
                if (is != null) {
                    workbook = new HSSFWorkbook(is);
                } else {
                    workbook = new HSSFWorkbook();
                }
            } else {
                if (is != null) {
                    workbook = new XSSFWorkbook(is);
                } else {
                    workbook = new XSSFWorkbook();
                }
            }
            Sheet sheet;
            if (StringUtils.isBlank(this.sheetName)) {
                sheet = workbook.createSheet();
            } else {
                sheet = workbook.createSheet(this.sheetName);
            }
            // One counter shared by the title writer and the data writer; each created row takes
            // the next index.
            AtomicInteger rowIndex = new AtomicInteger(0);
            CellStyle titleCellStyle = getTitleCellStyle(workbook);
            // Styles are built once here and indexed like the columns, so every data cell in
            // column i reuses entry i. Columns with a positive scale get their own number style,
            // and the rest share one text style.
            List<CellStyle> cellStyleList = new ArrayList<CellStyle>();
            CellStyle stringCellStyle = getStringCellStyle(workbook);
            for (ExcelColumn column : this.columns) {
                if (column.getScale() > 0) {
                    cellStyleList.add(getNumberCellStyle(workbook, column.getScale()));
                } else {
                    cellStyleList.add(stringCellStyle);
                }
            }
            handlerTitleRow(titleCellStyle, sheet, rowIndex);
            if (Util.isCollectionNotEmpty(datas)) {
                handlerRow(cellStyleList, sheet, datas, rowIndex);
            } else {
                if (pageDataHandler != null) {
                    // Runs at least once, then advances pageNo and repeats while it does not
                    // exceed pageNum, which is read after each fetch; e.g. pageNo 1 and pageNum 3
                    // fetch pages 1, 2 and 3.
                    do {
                        List list = pageDataHandler.getPageList(page);
                        handlerRow(cellStyleList, sheet, list, rowIndex);
                        page.setPageNo(page.getPageNo() + 1);
                    } while (page.getPageNo() <= page.getPageNum());
                }
            }
            // The file stream is opened only here, after all rows are built, so a failure earlier
            // creates no file through this code.
            if (this.os == null) {
                this.os = new FileOutputStream(this.outFile);
            }
            workbook.write(this.os);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(this.os);
            IOUtils.closeQuietly(this.is);
        }
    }

    /**
     * Writes the header labels into the first free row and also sets every column width; when
     * showTitle is false, the widths stay at the sheet default.
     */
    private void handlerTitleRow(CellStyle titleCellStyle, Sheet sheet, AtomicInteger rowIndex) {
        if (this.showTitle && this.columns != null) {
            Row row_title = sheet.createRow(rowIndex.getAndIncrement());
            if (this.titleHeight > 0) {
                row_title.setHeight(getHeight(this.titleHeight));
            }
            for (int i = 0; i < this.columns.size(); i++) {
                ExcelColumn column = this.columns.get(i);
                sheet.setColumnWidth(i, getWidth(column.getWidth()));
                Cell cell = row_title.createCell(i);
                cell.setCellStyle(titleCellStyle);
                cell.setCellValue(column.getLabel());
            }
        }
    }

    /**
     * Each element is either a Map or is turned into one through ReflectUtil. An element whose map
     * is null gets no row and consumes no index. For each column the value is fetched, optionally
     * converted with the whole element as context, and then written according to its type.
     */
    private void handlerRow(List<CellStyle> cellStyleList, Sheet sheet, List list, AtomicInteger rowIndex) {
        if (list != null) {
            for (Object object : list) {
                Map<String, Object> row_data;
                if (object instanceof Map) {
                    row_data = (Map<String, Object>) object;
                } else {
                    row_data = ReflectUtil.object2Map(object);
                }
                if (row_data != null) {
                    Row row = sheet.createRow(rowIndex.getAndIncrement());
                    if (this.dataHeight > 0) {
                        row.setHeight(getHeight(this.dataHeight));
                    }
                    if (this.columns != null) {
                        for (int i = 0; i < this.columns.size(); i++) {
                            ExcelColumn column = this.columns.get(i);
                            Cell cell = row.createCell(i);
                            cell.setCellStyle(cellStyleList.get(i));
                            Object value;
                            // a dotted key walks nested properties of the row object
                            String[] keys = column.getKey().split("\\.");
                            if (keys.length > 1) {
                                // Walks the original element rather than the map; once a step
                                // yields null, the remaining steps are skipped and the value stays
                                // null.
                                Object tempObject = object;
                                for (int m = 0; m < keys.length; m++) {
                                    String key = keys[m];
                                    if (tempObject != null) {
                                        tempObject = ReflectUtil.getObjectProperty(tempObject, key);
                                    }
                                }
                                value = tempObject;
                            } else {
                                value = row_data.get(column.getKey());
                            }
                            if (column.getColumnConvert() != null) {
                                // The converter sees the raw value and the row element and may
                                // return any type, which the branches below then render.
                                value = column.getColumnConvert().convert(value, object);
                            }
                            if (value == null) {
                                cell.setCellValue("");
                            } else if (value instanceof Date) {
                                // Dates become formatted text, not date cells.
                                cell.setCellValue(DateFormatUtils.format((Date) value, "yyyy-MM-dd HH:mm:ss"));
                            } else if (value instanceof Number) {
                                // Parsed through its string form into a double, e.g. a BigDecimal
                                // 12.50 becomes 12.5; the digits shown follow the column's number
                                // format.
                                cell.setCellValue(Double.parseDouble(value.toString()));
                            } else if (value instanceof File) {
                                // a file value is embedded as a picture spanning the current cell
                                File file = (File) value;
                                Drawing<?> drawingPatriarch = sheet.getDrawingPatriarch();
                                if (drawingPatriarch == null) {
                                    drawingPatriarch = sheet.createDrawingPatriarch();
                                }
                                ClientAnchor anchor;
                                if (this.type == ExcelType.XLS) {
                                    // rowIndex was already advanced when this row was created, so
                                    // rowIndex - 1 is this row. The anchor spans column i to i+1
                                    // and so covers exactly the current cell, which itself gets no
                                    // value.
                                    anchor = new HSSFClientAnchor(0, 0, 0, 0, (short) i, rowIndex.get() - 1, (short) (i + 1), rowIndex.get());
                                } else {
                                    anchor = new XSSFClientAnchor(0, 0, 0, 0, i, rowIndex.get() - 1, i + 1, rowIndex.get());
                                }
                                try {
                                    // A png suffix, in any letter case, selects PNG; every other
                                    // suffix is treated as JPEG.
                                    int pictureType = "png".equalsIgnoreCase(StringUtil.getSuffixByUrl(file.getName())) ? Workbook.PICTURE_TYPE_PNG : Workbook.PICTURE_TYPE_JPEG;
                                    drawingPatriarch.createPicture(anchor, sheet.getWorkbook().addPicture(IOUtils.toByteArray(file.toURI()), pictureType));
                                } catch (IOException e) {
                                    // A failed read only prints the stack trace; the cell stays
                                    // empty and the export continues.
                                    e.printStackTrace();
                                }
                            } else {
                                cell.setCellValue(value.toString());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Column width in 1/256ths of a character, e.g. 20 becomes 5120.
     */
    private short getWidth(int value) {
        return (short) (value * 256);
    }

    /**
     * Row height in twentieths of a point, e.g. 20 becomes 400, a 20-point row.
     */
    private short getHeight(int value) {
        return (short) (value * 20);
    }

    /**
     * Starts from the text style and adds a solid 25% grey fill and a bold font; each call creates
     * a new style and font in the workbook.
     */
    private CellStyle getTitleCellStyle(Workbook wb) {
        CellStyle style = getStringCellStyle(wb);
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        Font font = wb.createFont();
        font.setFontName("微软雅黑");
        font.setBold(true);
        font.setFontHeightInPoints((short) 10);
        style.setFont(font);
        return style;
    }

    /**
     * Format "@" marks the cells as text. All four borders are thin, content is vertically
     * centred, and the font is 10 point.
     */
    private CellStyle getStringCellStyle(Workbook wb) {
        CellStyle style = wb.createCellStyle();
        DataFormat dataFormat = wb.createDataFormat();
        style.setDataFormat(dataFormat.getFormat("@"));
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        Font font = wb.createFont();
        font.setFontName("微软雅黑");
        font.setFontHeightInPoints((short) 10);
        style.setFont(font);
        return style;
    }

    /**
     * Builds a format of "0" plus a point and scale zeros, e.g. scale 2 gives "0.00", while scale
     * 0 or less gives "0". Borders, alignment and font match the text style.
     */
    private CellStyle getNumberCellStyle(Workbook wb, int scale) {
        StringBuilder sb = new StringBuilder();
        if (scale > 0) {
            sb.append(".");
            for (int i = 0; i < scale; i++) {
                sb.append("0");
            }
        }
        CellStyle style = wb.createCellStyle();
        DataFormat dataFormat = wb.createDataFormat();
        style.setDataFormat(dataFormat.getFormat("0" + sb.toString()));
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        Font font = wb.createFont();
        font.setFontName("微软雅黑");
        font.setFontHeightInPoints((short) 10);
        style.setFont(font);
        return style;
    }
}
