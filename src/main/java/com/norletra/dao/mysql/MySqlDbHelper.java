package com.norletra.dao.mysql;

import com.norletra.dao.DbHelper;
import com.norletra.model.mysql.Column;
import com.norletra.model.mysql.Schema;
import com.norletra.model.mysql.TableView;

import java.util.List;

/**
 * Mysql 数据库相关
 */
public abstract class MySqlDbHelper extends DbHelper {

    /**
     * 获取库的列表,相当于SHOW DATABASES
     */
    public List<Schema> getSchemaList() {
        return this.queryList("SELECT * FROM `information_schema`.`SCHEMATA`", Schema.class);
    }

    /**
     * 获取表或视图的列表 相当于SHOW TABLES
     *
     * @param schema 库名
     */
    public List<TableView> getTableViewList(String schema) {
        return this.queryList("SELECT * FROM `information_schema`.`TABLES` WHERE TABLE_SCHEMA = ?", TableView.class, schema);
    }

    /**
     * 获取表或视图  相当于SHOW TABLES LIKE ##
     *
     * @param schema    库名
     * @param tableView 表名或视图名
     */
    public TableView getTableView(String schema, String tableView) {
        // LIKE makes % and _ in tableView act as wildcards; only the first matching row is
        // returned.
        return this.queryFirst("SELECT * FROM `information_schema`.`TABLES` WHERE TABLE_SCHEMA = ? AND TABLE_NAME LIKE ?", TableView.class, schema, tableView);
    }

    /**
     * 获取表或视图的列的列表 等同于 SHOW COLUMNS FROM `表名或视图名`
     *
     * @param schema    库名
     * @param tableView 表名或视图名
     */
    public List<Column> getColumnList(String schema, String tableView) {
        // Exact name match here, unlike the LIKE in getTableView.
        return this.queryList("SELECT * FROM `information_schema`.`COLUMNS` WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?", Column.class, schema, tableView);
    }
}
