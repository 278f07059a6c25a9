/*
 * Declares the service layer for entity T on top of the mapper operations. It adds queryFirst,
 * saveOrUpdate and batch deletes by an id array. queryByPage returns a Page rather than a list,
 * and insert returns a Long id.
 */
package com.norletra.base;

import com.norletra.vo.Page;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 基本服务接口
 */
public interface BaseService<T> {

    public T query(Serializable id);

    public List<T> queryList(Map<String, Object> query);

    public T queryFirst(Map<String, Object> query);

    public Page queryByPage(Page page);

    public List<T> queryAll();

    public Long insert(T t);

    public void insertList(List<T> list);

    public void update(T t);

    public void updateDynamic(T t);

    public void saveOrUpdate(T t);

    public void delete(Serializable id);

    public void deletes(Serializable[] ids);

    public void deleteBy(Map<String, Object> query);

    /**
     * 数据库行级锁操作
     *
     * @param id 主键id
     */
    public void lockRow(Serializable id);
}
