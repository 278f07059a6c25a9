/*
 * Pool-backed helper that answers both query methods by handing them to a single DbUtilsTemplate
 * built over the supplied DataSource.
 */
package com.norletra.dao.mysql;

import com.norletra.dao.DbUtilsTemplate;

import java.util.List;

import javax.sql.DataSource;

/**
 * 基于连接池的Mysql数据库帮助类
 */
public class MySqlPoolDbHelper extends MySqlDbHelper {

    /**
     * Created once in the constructor and shared by every query, so the template and the pool live
     * as long as this helper.
     */
    private DbUtilsTemplate dbUtilsTemplate;

    public MySqlPoolDbHelper(DataSource dataSource) {
        this.dbUtilsTemplate = new DbUtilsTemplate(dataSource);
    }

    @Override
    public <T> List<T> queryList(String sql, Class<T> clz, Object... params) {
        return dbUtilsTemplate.queryList(sql, clz, params);
    }

    @Override
    public <T> T queryFirst(String sql, Class<T> clz, Object... params) {
        return dbUtilsTemplate.queryFirst(sql, clz, params);
    }
}
