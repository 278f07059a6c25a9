/*
 * Runs raw SQL through ZeroMapper after rewriting each "?" placeholder into a "#{params[i]}"
 * binding expression, so that the mapper binds the argument array positionally. query and update
 * only rewrite and forward. queryByPage first runs a COUNT over the statement as a subquery,
 * stores the total on the Page, then appends a MySQL LIMIT clause. The two idAutoIncrement methods
 * renumber the id column of one table, or of every table the schema lists in information_schema,
 * through three statements that must run in order.
 */
package com.norletra.service;

import com.norletra.mapper.ZeroMapper;
import com.norletra.util.StringUtil;
import com.norletra.util.Util;
import com.norletra.vo.Page;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 【MySQL】操作类辅助实现
 */
@Deprecated
public class ZeroMySqlService implements ZeroService {

    Log logger = LogFactory.getLog(getClass());

    @Resource
    ZeroMapper zeroMapper;

    @Override
    public List<Map<String, Object>> query(String sql, Object... params) {
        return zeroMapper.query(this.fillSql(sql, params), params);
    }

    @Override
    public List<Map<String, Object>> queryByPage(Page page, String sql, Object... params) {
        // 查询计数
        String countSql = "SELECT COUNT(1) FROM (" + sql + ") X";
        // The count query yields one row, and the first value of that row, whatever its column
        // label, is parsed as the total.
        int count = Integer.parseInt(this.query(countSql, params).get(0).values().toArray()[0].toString());
        page.setRowCount(count);
        // 查询分页结果
        sql += " LIMIT " + (page.getPageNo() - 1) * page.getPageSize() + "," + page.getPageSize();
        return zeroMapper.query(this.fillSql(sql, params), params);
    }

    @Override
    public void update(String sql, Object... params) {
        zeroMapper.update(this.fillSql(sql, params), params);
    }

    /**
     * 将sql中的占位符?换成#{params[i]}，由mybatis绑定params
     */
    private String fillSql(String sql, Object... params) {
        // A null params array skips the check and returns the SQL unchanged; no arguments gives an
        // empty array, so any "?" then causes the mismatch exception before the mapper is called.
        if (params != null) {
            int count = StringUtil.count(sql, "?");
            if (count != params.length) {
                throw new RuntimeException("参数列表与占位符数量不匹配");
            }
            // 替换
            for (int i = 0; i < params.length; i++) {
                // Replacing one "?" at a time, left to right, gives each its own index: "a=? AND
                // b=?" becomes "a=#{params[0]} AND b=#{params[1]}"; a "?" inside a quoted literal
                // is counted and replaced too.
                sql = StringUtils.replaceOnce(sql, "?", "#{params[" + i + "]}");
            }
        }
        return sql;
    }

    /**
     * 修改表结构，设置自增长id
     *
     * @param schema
     * @param table
     */
    @Override
    public void idAutoIncrement(String schema, String table) {
        // 判断是否满足条件：有拥有AUTO_INCREMENT的id
        List<Map<String, Object>> list = this.query("SHOW CREATE TABLE `" + schema + "`.`" + table + "`");
        // With no rows returned the check is skipped and the three statements below still run.
        if (Util.isCollectionNotEmpty(list)) {
            Map<String, Object> map = list.get(0);
            Object createTable = map.get("Create Table");
            // A table qualifies only when its DDL contains this exact id column text.
            if (createTable == null || !createTable.toString().contains("`id` int(11) NOT NULL AUTO_INCREMENT COMMENT")) {
                logger.warn("`" + schema + "`.`" + table + "` 不合法，因为没有符合id为主键且自增长的列");
                return;
            }
        }
        String tempColumnName = "temp_column_" + RandomStringUtils.randomAlphanumeric(5);
        // MySQL allows one AUTO_INCREMENT column, which must be indexed, so id loses it first; the
        // temporary column then numbers the existing rows 1, 2, 3 and so on.
        this.update("ALTER TABLE `" + schema + "`.`" + table + "` CHANGE `id` `id` INT(11) NOT NULL COMMENT '主键 自增', ADD COLUMN `" + tempColumnName + "` INT NULL AUTO_INCREMENT AFTER `id`, ADD KEY(`" + tempColumnName + "`), AUTO_INCREMENT=1;");
        // Copies the sequential numbers into id, making ids contiguous from 1.
        this.update("UPDATE `" + schema + "`.`" + table + "` SET id = " + tempColumnName + ";");
        // Drops the temporary column and index and gives AUTO_INCREMENT back to id; this must come
        // last, since id cannot take it while the temporary column holds it.
        this.update("ALTER TABLE `" + schema + "`.`" + table + "` DROP COLUMN `" + tempColumnName + "`, CHANGE `id` `id` INT(11) NOT NULL AUTO_INCREMENT COMMENT '主键 自增', DROP INDEX `" + tempColumnName + "`;");
        logger.info("`" + schema + "`.`" + table + "` 处理完毕");
    }

    /**
     * 修改指定库中的表结构，设置自增长id
     *
     * @param schema
     */
    @Override
    public void idAutoIncrement(String schema) {
        String sql = "SELECT * FROM `information_schema`.`TABLES` WHERE TABLE_SCHEMA = ?";
        List<Map<String, Object>> list = this.query(sql, schema);
        if (Util.isCollectionNotEmpty(list)) {
            for (Map<String, Object> map : list) {
                // Each table is handled on its own; one that fails the DDL check is only logged
                // and skipped.
                this.idAutoIncrement(schema, map.get("TABLE_NAME").toString());
            }
        }
    }
}
