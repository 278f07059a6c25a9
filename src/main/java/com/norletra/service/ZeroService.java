package com.norletra.service;

import com.norletra.vo.Page;

import java.util.List;
import java.util.Map;

/**
 * 【MySQL】操作类辅助
 */
@Deprecated
public interface ZeroService {

    /**
     * 查询
     *
     * @param sql
     * @param params
     * @return
     */
    List<Map<String, Object>> query(String sql, Object... params);

    /**
     * 分页查询
     *
     * @param page
     * @param sql
     * @param params
     * @return
     */
    List<Map<String, Object>> queryByPage(Page page, String sql, Object... params);

    /**
     * 更新
     *
     * @param sql
     * @param params
     */
    void update(String sql, Object... params);

    /**
     * 修改指定库中的表结构，设置自增长id
     *
     * @param schema
     */
    void idAutoIncrement(String schema);

    /**
     * 修改表结构，设置自增长id
     *
     * @param schema
     * @param table
     */
    void idAutoIncrement(String schema, String table);
}
