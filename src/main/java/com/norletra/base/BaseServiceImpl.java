/*
 * Implements the generic service by passing each call to the mapper that a subclass returns from
 * getMapper, adding null guards and id handling. The entity's id property is read by reflection.
 * It decides between insert and update, and it is returned after an insert. The class-level Spring
 * @Transactional makes the public methods transactional when they are called through the Spring
 * proxy.
 */
package com.norletra.base;

import com.norletra.util.ReflectUtil;
import com.norletra.util.Util;
import com.norletra.vo.Page;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.transaction.annotation.Transactional;

/**
 * Service抽象类
 */
@Transactional
public abstract class BaseServiceImpl<T> implements BaseService<T> {

    /**
     * Every operation calls this, so the subclass must return a non-null mapper.
     */
    public abstract BaseMapper<T> getMapper();

    public T query(Serializable id) {
        // A null id returns null without reaching the mapper.
        if (null == id) {
            return null;
        }
        return getMapper().query(id);
    }

    public List<T> queryList(Map<String, Object> query) {
        return getMapper().queryList(query);
    }

    public T queryFirst(Map<String, Object> query) {
        // A null map is replaced with a new one so the limit key can still be added. Otherwise the
        // caller's own map is changed in place.
        if (null == query) {
            query = new HashMap<String, Object>();
        }
        query.put("__LIMIT", 1);
        List<T> list = getMapper().queryList(query);
        // Returns the first element of the result, or null when there is none.
        if (Util.isCollectionNotEmpty(list)) {
            return list.get(0);
        }
        return null;
    }

    public Page queryByPage(Page page) {
        List<T> list = getMapper().queryByPage(page);
        page.setList(list);
        return page;
    }

    public List<T> queryAll() {
        return getMapper().queryAll();
    }

    public Long insert(T t) {
        getMapper().insert(t);
        // The id is read back by property name after the mapper insert and parsed from its string
        // form, so an Integer 42 gives 42L. A missing, null or non-numeric id, or any reflection
        // failure, yields 0L.
        try {
            Object id = ReflectUtil.getObjectProperty(t, "id");
            if (null != id) {
                return Long.parseLong(id.toString());
            }
        } catch (Exception e) {

        }
        return 0L;
    }

    public void insertList(List<T> list) {
        if (Util.isCollectionNotEmpty(list)) {
            getMapper().insertList(list);
        }
    }

    public void update(T t) {
        getMapper().update(t);
    }

    public void updateDynamic(T t) {
        getMapper().updateDynamic(t);
    }

    public void saveOrUpdate(T t) {
        try {
            Object id = ReflectUtil.getObjectProperty(t, "id");
            // A null id means the entity is new, so it is inserted; otherwise it gets a full
            // update. saveOrUpdateDynamic below differs only in calling updateDynamic.
            if (null == id) {
                insert(t);
            } else {
                update(t);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    public void saveOrUpdateDynamic(T t) {
        try {
            Object id = ReflectUtil.getObjectProperty(t, "id");
            if (null == id) {
                insert(t);
            } else {
                updateDynamic(t);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    public void delete(Serializable id) {
        if (null != id) {
            getMapper().delete(id);
        }
    }

    public void deletes(Serializable[] ids) {
        // delete skips null entries, but a null array throws NullPointerException.
        for (Serializable id : ids) {
            delete(id);
        }
    }

    public void deleteBy(Map<String, Object> query) {
        getMapper().deleteBy(query);
    }

    @Override
    public void lockRow(Serializable id) {
        // Unlike query and delete, which ignore a null id, this method treats a null id as an
        // error.
        if (id == null) {
            throw new RuntimeException("主键id不能为空");
        }
        getMapper().lockRow(id);
    }
}
