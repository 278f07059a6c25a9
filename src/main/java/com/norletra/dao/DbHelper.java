/*
 * Query contract: run SQL with positional parameters and map the rows onto a given class.
 */
package com.norletra.dao;

import java.util.List;

/**
 * 数据库帮助类
 */
public abstract class DbHelper {

    public abstract <T> List<T> queryList(String sql, Class<T> clz, Object... params);

    public abstract <T> T queryFirst(String sql, Class<T> clz, Object... params);
}
