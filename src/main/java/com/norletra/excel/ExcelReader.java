/*
 * Reads one sheet of an .xls or .xlsx workbook from a stream and passes each row to a row handler
 * as an array of converted cell values. Callers get an instance from create() and chain the
 * setters. The stream and the handler must be set before read. Each cell can be converted to a
 * per-column target class, with numeric cells headed for String going through
 * StringUtil.autoNumber and BigDecimal values rounded half-up. The workbook and the stream are
 * closed at the end of every read, so a reader consumes its stream once.
 */
package com.norletra.excel;

import com.norletra.util.StringUtil;
import com.norletra.util.Util;
import com.norletra.vo.KeyValue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * excel读
 */
public class ExcelReader {

    /**
     * excel输入流
     */
    private InputStream is;

    /**
     * excel类型
     */
    private ExcelType type = ExcelType.XLSX;

    /**
     * excel行数据处理器
     */
    private ExcelRowHandler rowHandler;

    /**
     * 每列的目标类型及BigDecimal精度
     */
    private List<KeyValue<Class<?>, Integer>> colums;
    /**
     * 偏移行,因为excel可能前面的有些行是标题等等不需要,不想从0开始转化,那么可通过该参数设置
     */
    private int offset;

    /**
     * Private, so instances come only from create().
     */
    private ExcelReader() {
    }

    /**
     * 创建excel读
     */
    public static ExcelReader create() {
        return new ExcelReader();
    }

    /**
     * 设置excel类型
     *
     * @param type excel类型
     * @return 当前对象方便链式编程
     */
    public ExcelReader setType(ExcelType type) {
        this.type = type;
        return this;
    }

    /**
     * 设置输入流
     *
     * @param is 要读取excel的输入流
     * @return 当前对象方便链式编程
     */
    public ExcelReader inputStream(InputStream is) {
        this.is = is;
        return this;
    }

    /**
     * 设置每行数据业务处理
     *
     * @param rowHandler excel行数据处理器
     * @return 当前对象方便链式编程
     */
    public ExcelReader rowHandler(ExcelRowHandler rowHandler) {
        this.rowHandler = rowHandler;
        return this;
    }

    /**
     * 偏移行,因为excel可能前面的有些行是标题等等不需要,不想从0开始转化,那么可通过该参数设置
     *
     * @param offset 偏移行
     * @return 当前对象方便链式编程
     */
    public ExcelReader offset(int offset) {
        this.offset = offset;
        return this;
    }

    /**
     * Entry j gives the target class (key) and BigDecimal scale (value) for column j; when set, it
     * needs at least as many entries as the widest row read.
     */
    public ExcelReader setColums(List<KeyValue<Class<?>, Integer>> colums) {
        this.colums = colums;
        return this;
    }

    /**
     * 读取excel
     */
    public void read() {
        // Reads the first sheet, index 0.
        this.read(0);
    }

    /**
     * 读取excel
     *
     * @param sheetIndex sheet索引
     */
    public void read(int sheetIndex) {
        if (is == null)
            throw new RuntimeException("输入流不存在");
        if (rowHandler == null)
            throw new RuntimeException("请设置rowHandler");
        // Declared outside the try so the finally block can close it even when opening or reading
        // fails.
        Workbook wb = null;
        try {
            // Only XLS selects the HSSF parser; XLSX, the default, and any other value use XSSF.
            if (type == ExcelType.XLS) {
                wb = new HSSFWorkbook(is);
            } else {
                wb = new XSSFWorkbook(is);
            }

            Sheet sheet = wb.getSheetAt(sheetIndex);
            // Rows before offset are skipped, and getLastRowNum is inclusive, hence <=. Example:
            // offset 1 with rows 0..5 hands rows 1 to 5 to the handler. Missing rows and rows with
            // no cells produce no handler call.
            for (int i = offset; i <= sheet.getLastRowNum(); i++) {
                Row row = sheet.getRow(i);
                if (row != null && row.getLastCellNum() > 0) {
                    // getLastCellNum is one past the last cell index, so the array spans every
                    // position up to the last cell; missing cells become null.
                    Object[] arr = new Object[row.getLastCellNum()];
                    for (int j = 0; j < arr.length; j++) {
                        Cell cell = row.getCell(j);
                        Object value = this.getCellValue(cell);
                        KeyValue<Class<?>, Integer> kv;
                        // Without a column list, each cell's target class is Object and no scale
                        // applies.
                        if (Util.isCollectionNotEmpty(colums)) {
                            if (colums.size() < j + 1) {
                                throw new RuntimeException("columns长度小于列长度");
                            }
                            kv = colums.get(j);
                        } else {
                            kv = new KeyValue<>(Object.class);
                        }
                        Object newValue;
                        // Numeric cells arrive as Double; a String target sends them through
                        // autoNumber instead of Util.convert.
                        if (value instanceof Number && kv.getKey() == String.class) {
                            newValue = StringUtil.autoNumber(Double.parseDouble(value.toString()));
                        } else {
                            newValue = Util.convert(value, kv.getKey());
                            // Rounding applies only for a BigDecimal target with a scale given;
                            // e.g. scale 2 turns 3.14159 into 3.14, and scale 0 turns 2.5 into 3.
                            if (kv.getKey() == BigDecimal.class && kv.getValue() != null) {
                                newValue = ((BigDecimal) newValue).setScale(kv.getValue(), BigDecimal.ROUND_HALF_UP);
                            }
                        }
                        arr[j] = newValue;
                    }
                    rowHandler.handler(arr);
                }
            }

        } catch (Exception e) {
            // Any failure, including a bad sheet index or the column-count check, is printed and
            // rethrown wrapped in a RuntimeException.
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            // Runs on success and failure alike, so the caller's stream is consumed either way;
            // closeQuietly drops close errors.
            IOUtils.closeQuietly(wb);
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * 得到Cell对应的值
     */
    private Object getCellValue(Cell cell) {
        // Maps a cell to String, Double, Boolean or an error byte; a blank cell gives "", while a
        // null cell or an unlisted type gives null.
        Object result = null;
        if (cell != null) {
            switch (cell.getCellTypeEnum()) {
                case STRING:
                    result = cell.getStringCellValue();
                    break;
                case NUMERIC:
                    result = cell.getNumericCellValue();
                    break;
                case BOOLEAN:
                    result = cell.getBooleanCellValue();
                    break;
                case FORMULA:
                    // 公式按计算结果的类型取值
                    CellType resultType = cell.getCachedFormulaResultTypeEnum();
                    // Uses the cached formula result without re-evaluating; a string result comes
                    // back as a RichTextString, not a String.
                    if (resultType == CellType.NUMERIC) {
                        result = cell.getNumericCellValue();
                    } else if (resultType == CellType.BOOLEAN) {
                        result = cell.getBooleanCellValue();
                    } else if (resultType == CellType.ERROR) {
                        result = cell.getErrorCellValue();
                    } else {
                        result = cell.getRichStringCellValue();
                    }
                    break;
                case ERROR:
                    result = cell.getErrorCellValue();
                    break;
                case BLANK:
                    result = "";
                    break;
            }
        }
        return result;
    }
}
