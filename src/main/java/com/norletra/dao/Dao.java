/*
 * Declares the data-access operations: bean or map queries over a list or the first row, a row
 * count, insert, update and batch execution, each with positional parameters.
 */
package com.norletra.dao;

import java.util.List;
import java.util.Map;

/**
 * dao层接口
 */
public interface Dao {

    <T> List<T> queryList(String sql, Class<T> clz, Object... params);

    List<Map<String, Object>> queryListMap(String sql, Object... params);

    <T> T queryFirst(String sql, Class<T> clz, Object... params);

    Map<String, Object> queryFirstMap(String sql, Object... params);

    int getCount(String sql, Object... params);

    int insert(String sql, Object... params);

    int update(String sql, Object... params);

    int[] batch(String sql, Object[][] params);

}
