/*
 * Declares generic data-access operations for one entity type T. Rows are reached by primary key,
 * by a key-value query map, by page, or in bulk, and each write method returns an int.
 */
package com.norletra.base;

import com.norletra.vo.Page;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 基本mapper接口
 *
 */
public interface BaseMapper<T> {

	public T query(Serializable id);
	
	public List<T> queryList(Map<String, Object> query);
	
	public List<T> queryByPage(Page page);
	
	public List<T> queryAll();

	public int insert(T t);

	public int insertList(List<T> list);
	
	public int update(T t);
	
	public int updateDynamic(T t);

	public int delete(Serializable id);

	public int deleteBy(Map<String, Object> query);

	/**
	 * 数据库行级锁操作
	 * @param id 主键id
	 */
	public void lockRow(Serializable id);
}
