/*
 * Implements the data-access interface with Apache Commons DbUtils, creating a new QueryRunner
 * over the shared DataSource for each call and wrapping any SQLException in a RuntimeException.
 * The two page methods first run a COUNT over the given SQL as a subquery and store the total on
 * the Page. They then append a LIMIT built from the page's offset and size and store the fetched
 * rows on it. getCount and insert both turn one value from a single result row into an int.
 */
package com.norletra.dao;

import com.norletra.util.Util;
import com.norletra.vo.Page;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ArrayHandler;
import org.apache.commons.dbutils.handlers.BeanHandler;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.dbutils.handlers.MapHandler;
import org.apache.commons.dbutils.handlers.MapListHandler;

/**
 * dbUtil的工具类
 */
public class DbUtilsTemplate implements Dao {
    /**
     * Given to every QueryRunner; set only by the constructor.
     */
    private DataSource dataSource;

    public DbUtilsTemplate(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * The same params are bound twice, to the count query and to the limited query, since the
     * placeholders appear unchanged in both. Example: getOffset() 20 and getPageSize() 10 turn the
     * SQL into "... LIMIT 20,10".
     */
    public <T> Page queryPage(Page page, String sql, Class<T> clz, Object... params) {
        // Wrapping the query as a derived table lets COUNT cover any select, including grouped
        // ones; t is the name that derived table needs.
        String countSql = "SELECT COUNT(1) FROM (" + sql + ") t";
        int rowCount = getCount(countSql, params);
        page.setRowCount(rowCount);

        sql += " LIMIT " + page.getOffset() + "," + page.getPageSize();
        List<T> list = queryList(sql, clz, params);
        page.setList(list);
        return page;
    }

    @Override
    public <T> List<T> queryList(String sql, Class<T> clz, Object... params) {
        try {
            QueryRunner queryRunner = new QueryRunner(dataSource);
            return queryRunner.query(sql, new BeanListHandler<T>(clz), params);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same two-step paging as queryPage, but the rows come back as column-name maps.
     */
    public Page queryPageMap(Page page, String sql, Object... params) {
        String countSql = "SELECT COUNT(1) FROM (" + sql + ") t";
        int rowCount = getCount(countSql, params);
        page.setRowCount(rowCount);

        sql += " LIMIT " + page.getOffset() + "," + page.getPageSize();
        List<Map<String, Object>> list = queryListMap(sql, params);
        page.setList(list);
        return page;
    }

    @Override
    public List<Map<String, Object>> queryListMap(String sql, Object... params) {
        try {
            QueryRunner queryRunner = new QueryRunner(dataSource);
            return queryRunner.query(sql, new MapListHandler(), params);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public <T> T queryFirst(String sql, Class<T> clz, Object... params) {
        try {
            QueryRunner queryRunner = new QueryRunner(dataSource);
            // BeanHandler gives null when the query returns no row.
            return queryRunner.query(sql, new BeanHandler<>(clz), params);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }


    @Override
    public Map<String, Object> queryFirstMap(String sql, Object... params) {
        try {
            QueryRunner queryRunner = new QueryRunner(dataSource);
            return queryRunner.query(sql, new MapHandler(), params);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Parses the first value the row map yields as an int, e.g. {COUNT(1)=42} gives 42. No row
     * gives 0, and an empty map falls through to the final 0.
     */
    @Override
    public int getCount(String sql, Object... params) {
        Map<String, Object> map = this.queryFirstMap(sql, params);
        if (map != null) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                return Integer.parseInt(entry.getValue().toString());
            }
        } else {
            return 0;
        }
        return 0;
    }

    @Override
    public int insert(String sql, Object... params) {
        try {
            QueryRunner queryRunner = new QueryRunner(dataSource);
            // ArrayHandler reads the generated-key row; the first key is returned as an int. No
            // keys, or a key that does not parse as an int (e.g. 3000000000, past int range),
            // yields 0.
            Object[] objs = queryRunner.insert(sql, new ArrayHandler(), params);
            if (!Util.isArrayNotEmpty(objs)) {
                return 0;
            }
            Object obj = objs[0];
            try {
                return Integer.parseInt(obj.toString());
            } catch (Exception ignored) {
            }

        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return 0;
    }

    @Override
    public int update(String sql, Object... params) {
        try {
            QueryRunner queryRunner = new QueryRunner(dataSource);
            return queryRunner.update(sql, params);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int[] batch(String sql, Object[][] params) {
        try {
            QueryRunner queryRunner = new QueryRunner(dataSource);
            // One parameter array per execution; each entry of the result is the update count for
            // the matching array.
            return queryRunner.batch(sql, params);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }


}
