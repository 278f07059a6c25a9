/*
 * Reads table metadata from a MySQL schema and writes one generated source file per requested item
 * per table, or deletes those files. generator puts the given URL, user and password over the
 * properties loaded from /jdbc.properties and builds a pooled helper from them. For each table it
 * fetches the table view and column list and asks FtlTemplateUtil for the template named by each
 * item key. Each template works out its own output path and renders itself to it. remove rebuilds
 * the same paths from the table name alone and deletes the files.
 */
package com.norletra.generator;

import com.norletra.dao.mysql.MySqlPoolDbHelper;
import com.norletra.generator.ftl.FtlTemplate;
import com.norletra.generator.ftl.FtlTemplateUtil;
import com.norletra.model.mysql.Column;
import com.norletra.model.mysql.TableView;
import com.norletra.util.DataSourceUtil;
import com.norletra.util.PropertiesUtil;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * 代码生成工具.
 */
public class GeneratorUtil {

    /**
     * 生成ftl模板文件.
     *
     * @param ip            数据库IP地址。
     * @param port          数据库端口号。
     * @param username      数据库用户名。
     * @param password      数据库密码。
     * @param schema        数据库名。
     * @param tableNames    表名。
     * @param projectName   项目名。
     * @param basePackage   基础包名。
     * @param moduleName    层模块名。
     * @param reserveSchema 生成的代码是否保留数据库名("`数据库名`.")。
     * @param items         需要生成的文件。
     */
    public static void generator(String ip, String port, String username, String password, String schema,
                                 String tableNames, String projectName, String basePackage, String moduleName,
                                 boolean reserveSchema, Map<String, Object> items) {
        Properties jdbcProperties = PropertiesUtil.loadProperties("/jdbc.properties");
        // The doubled percent sign survives String.format as %2B, which URL-decodes to "+", so the
        // server time zone parameter reads GMT+8.
        String url = String.format("jdbc:mysql://%s:%s/%s?autoReconnect=true&useUnicode=true&characterEncoding=utf8&allowMultiQueries=true&serverTimezone=GMT%%2B8", ip, port, schema);
        jdbcProperties.put("url", url);
        jdbcProperties.put("username", username);
        jdbcProperties.put("password", password);
        MySqlPoolDbHelper dbHelper = new MySqlPoolDbHelper(DataSourceUtil.getDruidDataSource(jdbcProperties));
        // Names are split on commas only, with no trimming, so a space after a comma stays part of
        // the next table name.
        for (String tableName : tableNames.split(",")) {
            TableView tableViewObject = dbHelper.getTableView(schema, tableName);
            // A missing table only prints a warning; the loop goes on with the remaining tables.
            if (tableViewObject == null) {
                System.err.println("警告：" + schema + "." + tableName + "不存在！！！");
            } else {
                List<Column> columnList = dbHelper.getColumnList(schema, tableName);
                for (Map.Entry<String, Object> entry : items.entrySet()) {
                    // Each map value must be a Boolean: any other type throws ClassCastException,
                    // and a null value throws when negated below.
                    Boolean cover = (Boolean) entry.getValue();
                    // The item key has its first letter upper-cased and is loaded as a class in
                    // the ftl package, e.g. "serviceImpl" gives ServiceImpl and "service2" gives
                    // Service2; an unknown key throws RuntimeException and ends the whole run.
                    FtlTemplate template = FtlTemplateUtil.getFtlTemplate(entry.getKey(), projectName, basePackage, moduleName, reserveSchema, tableViewObject, columnList);
                    File file = new File(template.getOutPutPath());
                    // An existing file is skipped only when its flag is false; a missing file is
                    // always written, whatever the flag says.
                    if (!cover && file.exists()) {
                        System.out.println("忽略文件：" + file);
                        continue;
                    }
                    template.outPutFile(file);
                    System.out.println("生成文件：" + file);
                }
            }
        }
    }

    /**
     * 删除生成文件.
     *
     * @param tableNames  表名。
     * @param projectName 项目名。
     * @param basePackage 基础包名。
     * @param moduleName  层模块名。
     * @param items       需要删除的文件。
     */
    public static void remove(String tableNames, String projectName, String basePackage, String moduleName, String[] items) {
        for (String tableName : tableNames.split(",")) {
            // A TableView holding only the name is enough, because every output path is built from
            // project, package, module and table name; the columns are null and reserveSchema is
            // true, but neither is used for paths.
            TableView tableView = new TableView();
            tableView.setTable_name(tableName);
            for (String item : items) {
                FtlTemplate template = FtlTemplateUtil.getFtlTemplate(item, projectName, basePackage, moduleName, true, tableView, null);
                File file = new File(template.getOutPutPath());
                // A file that is already absent is reported as a failed delete instead of raising
                // an error.
                System.out.println("删除文件(" + (file.delete() ? "成功" : "失败") + ")：" + file);
            }
        }
    }
}
