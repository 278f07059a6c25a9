/*
 * Base of every generated-file template: it holds the naming settings and table metadata given at
 * construction, turns MySQL names and types into Java names and types, and renders a FreeMarker
 * template. Subclasses supply only a template name and an output path. Every render call builds a
 * fresh parameter map from the stored state, so nothing is cached between outputs. The map
 * includes the template object itself, so the FreeMarker text can call the conversion helpers such
 * as getJavaType per column.
 */
package com.norletra.generator.ftl;

import com.norletra.generator.Template;
import com.norletra.model.mysql.Column;
import com.norletra.model.mysql.TableView;
import com.norletra.util.DateUtil;
import com.norletra.vo.FreemarkerHandler;

import java.io.File;
import java.io.Writer;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * FreeMarker模板基类.
 */
public abstract class FtlTemplate implements Template {

    /**
     * Each template instance creates its own handler, constructed with the "/ftl" location.
     */
    FreemarkerHandler freemarkerHandler = new FreemarkerHandler("/ftl");

    private String projectName;
    private String basePackage;
    private String mouduleName;
    private boolean reserveSchema;
    private TableView tableView;
    private List<Column> columns;

    /**
     * FTL模板构造函数.
     *
     * @param projectName   项目名。
     * @param basePackage   基础包名。
     * @param mouduleName   层模块名。
     * @param reserveSchema 生成的代码是否保留数据库名("`数据库名`.")。
     * @param tableView     表结构数据。
     * @param columns       表字段结构。
     */
    public FtlTemplate(String projectName, String basePackage, String mouduleName, boolean reserveSchema, TableView tableView, List<Column> columns) {
        this.projectName = projectName;
        this.basePackage = basePackage;
        this.mouduleName = mouduleName;
        this.reserveSchema = reserveSchema;
        this.tableView = tableView;
        this.columns = columns;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getBasePackage() {
        return basePackage;
    }

    public String getMouduleName() {
        return mouduleName;
    }

    public TableView getTableView() {
        return tableView;
    }

    public List<Column> getColumns() {
        return columns;
    }

    /**
     * MySQL字段新式转变量名格式.
     *
     * @param columnName MySQL字段名
     * @return Java变量名
     */
    public String getVariableName(String columnName) {
        // Lower-cases, then capitalises every segment after the first, e.g. USER_ID becomes
        // user_id, then ["user","id"], then "userId"; an empty inner segment such as in "a__b"
        // throws StringIndexOutOfBoundsException.
        columnName = columnName.toLowerCase();
        StringBuilder sb = new StringBuilder();
        String[] arr = columnName.split("_");
        for (int i = 0; i < arr.length; i++) {
            String str = arr[i];
            if (i > 0) {
                str = str.substring(0, 1).toUpperCase() + str.substring(1);
            }
            sb.append(str);
        }
        return sb.toString();
    }

    /**
     * 表名转类名
     *
     * @param name 表名
     * @return 类名
     */
    public String getClassName(String name) {
        // A first segment of exactly "t" is dropped and every other segment is capitalised, e.g.
        // t_user_role gives "UserRole" and user_role gives "UserRole" too; a name that is just "t"
        // gives an empty string.
        name = name.toLowerCase();
        StringBuilder sb = new StringBuilder();
        String[] arr = name.split("_");
        for (int i = 0; i < arr.length; i++) {
            String str = arr[i];
            // t_开头，则去掉
            if(i == 0 && "t".equals(str)){
                continue;
            }
            str = str.substring(0, 1).toUpperCase() + str.substring(1);
            sb.append(str);
        }
        return sb.toString();
    }

    /**
     * 表名转变量名（类名第一个字母小写）.
     *
     * @param tableName 表名
     * @return 变量名
     */
    public String getClassVariableName(String tableName) {
        String className = getClassName(tableName);
        // Example: "UserRole" becomes "userRole"; an empty class name, as from table "t", throws
        // here.
        return className.substring(0, 1).toLowerCase() + className.substring(1);
    }

    /**
     * 判断MySQL数据类型是否数字.
     *
     * @param dataType MySQL数据类型
     * @return true:数字，false：非数字
     */
    public boolean isNumber(String dataType) {
        // The substring test matches tinyint, smallint, mediumint, int and bigint; float and
        // double return false, and a null type throws.
        return "decimal".equals(dataType) || dataType.contains("int");
    }

    /**
     * MySQL数据类型转换为Java数据类型.
     *
     * @param column MySQL字段
     * @return Java数据类型
     */
    public String getJavaType(Column column) {
        String type;
        String dataType = column.getData_type();
        String columnName = column.getColumn_name();
        String columnType = column.getColumn_type();
        // The exact column type enum('Y','N') is tested first, so it wins over the data type
        // checks below.
        if ("enum('Y','N')".equals(columnType)) {
            type = "com.norletra.enums.YesNoEnum";
        } else if ("timestamp".equals(dataType) || "datetime".equals(dataType)) {
            type = "java.util.Date";
        } else if ("decimal".equals(dataType)) {
            type = "java.math.BigDecimal";
        } else if (dataType.contains("int")) {
            // The name match is case-sensitive: user_id gives Long, age gives Integer; any type
            // not listed above, such as float or varchar, falls through to String.
            if ("id".equals(columnName) || columnName.endsWith("id")) {
                type = "Long";
            } else {
                type = "Integer";
            }
        } else {
            type = "String";
        }
        return type;
    }

    /**
     * 获取当前时间.
     *
     * @return 当前时间。
     */
    public String getNowTime() {
        // Formatted with the "yyyy-MM-dd HH:mm:ss" pattern.
        return DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * 获取模板渲染参数集合.
     *
     * @return 模板渲染参数集合。
     */
    private Map<String, Object> getParamsMap() {
        Map<String, Object> params = new HashMap<>();
        String tableComment = tableView.getTable_comment();
        // One trailing 表 is removed from the table comment, e.g. "用户表" becomes "用户"; a null or
        // blank comment is passed on unchanged.
        if (!StringUtils.isBlank(tableComment) && "表".equals(tableComment.substring(tableComment.length() - 1, tableComment.length()))) {
            tableComment = tableComment.substring(0, tableComment.length() - 1);
        }
        params.put("tableComment", tableComment);// 表说明
        // With reserveSchema the prefix looks like `db`. in backticks; without it, it is an empty
        // string, so templates can put it before the table name either way.
        params.put("schemaName", reserveSchema ? "`" + tableView.getTable_schema() + "`." : "");// 数据库名
        params.put("tableName", tableView.getTable_name());// 表名
        params.put("mouduleName", mouduleName);// 模块名
        params.put("className", getClassName(tableView.getTable_name()));// 表名->类名
        params.put("variableName", getClassVariableName(tableView.getTable_name()));// 表名->变量名
        params.put("columns", columns);// 字段集合
        params.put("basePackage", basePackage);// 基础包名
        // Exposes this object to the template, which is how FreeMarker code reaches getJavaType,
        // getVariableName and isNumber.
        params.put("xcode", this);
        return params;
    }

    public abstract String getTemplateName();

    /**
     * Must use only project, package, module and table name, because GeneratorUtil.remove builds
     * templates with just the table name set.
     */
    public abstract String getOutPutPath();

    /**
     * 渲染模板输出.
     *
     * @param writer 输出流.
     */
    public void outPut(Writer writer) {
        freemarkerHandler.output(getTemplateName(), getParamsMap(), writer);
    }

    /**
     * 渲染模板输出字符串.
     *
     * @return 渲染后的字符串.
     */
    public String outPutString() {
        return freemarkerHandler.outputString(getTemplateName(), getParamsMap());
    }

    /**
     * 渲染模板输出文件.
     *
     * @param file 输出文件.
     */
    public void outPutFile(File file) {
        // getParamsMap reads the table comment, so rendering throws if tableView is null.
        freemarkerHandler.outputFile(getTemplateName(), getParamsMap(), file);
    }

}
