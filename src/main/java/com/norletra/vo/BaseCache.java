/*
 * Mirrors a data source into Redis: each record is stored under its own key and also added to a
 * sorted set (zAdd/zRange) whose score is the record's numeric id. A subclass only supplies
 * getOriginPage. When the bean starts, init clears the entries listed in the set and then the set
 * key itself. It then pages through getOriginPage with PageLoop, writes each page through setList
 * and counts the records. Keys combine the project name with the lowercased simple name of the
 * type argument.
 */
package com.norletra.vo;

import com.norletra.spring.component.ProjectConfig;
import com.norletra.spring.redis.RedisDao;
import com.norletra.util.ReflectUtil;
import com.norletra.util.Util;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseCache<T extends Serializable> {

    Log logger = LogFactory.getLog(getClass());

    @Resource
    ProjectConfig projectConfig;

    @Resource
    RedisDao redisDao;

    Class<T> clazz;

    public BaseCache() {
        // The type argument is read from the direct generic superclass, so each concrete subclass
        // must extend BaseCache with a concrete class argument; otherwise one of the casts throws
        // ClassCastException.
        ParameterizedType type = (ParameterizedType) getClass().getGenericSuperclass();
        clazz = (Class) type.getActualTypeArguments()[0];
    }

    private String getListKey() {
        // Example: projectName "shop" and type UserVo give "shop:cache:uservo:set", and item 7 is
        // stored at "shop:cache:uservo:item:7".
        return projectConfig.projectName + ":cache:" + clazz.getSimpleName().toLowerCase() + ":set";
    }

    private String getObjectKey(Serializable id) {
        return projectConfig.projectName + ":cache:" + clazz.getSimpleName().toLowerCase() + ":item:" + id;
    }

    public T get(Serializable id) {
        return redisDao.get(getObjectKey(id), clazz);
    }

    public Serializable getId(T t) {
        // The id is read reflectively from a property named "id". Its toString must be numeric,
        // because set parses it as the score.
        return (Serializable) ReflectUtil.getObjectProperty(t, "id");
    }

    public List<T> getList() {
        // The members are copied into a new ArrayList, so callers can change the returned list
        // without touching Redis.
        return new ArrayList<>(redisDao.zRange(getListKey(), clazz));
    }

    public void set(T t) {
        // The old copy is deleted first because zRem matches by member value; without this, an
        // updated object would stay in the set next to its previous version under the same score.
        delete(getId(t));
        redisDao.set(getObjectKey(getId(t)), t);
        // For example, id 42 scores 42.0. A non-numeric id throws NumberFormatException after the
        // item key has already been written.
        redisDao.zAdd(getListKey(), Double.parseDouble(getId(t).toString()), t);
    }

    public void setList(List<T> list) {
        // A null or empty list does nothing.
        if (Util.isCollectionNotEmpty(list)) {
            for (T t : list) {
                set(t);
            }
        }
    }

    public void delete(Serializable id) {
        // The stored object is fetched because the set member is the object itself, not its id. If
        // there is no item key for this id, nothing is removed from either structure.
        T t = get(id);
        if (t != null) {
            redisDao.del(getObjectKey(id));
            redisDao.zRem(getListKey(), t);
        }
    }

    private int initLoadData() {
        //清空缓存
        List<T> list = getList();
        // Removes each listed item through delete, so both its item key and its set member go.
        if (Util.isCollectionNotEmpty(list)) {
            for (T t : list) {
                delete(getId(t));
            }
        }
        // Dropping the whole set key also clears members whose item key had already expired or
        // been removed, which delete would skip.
        redisDao.del(getListKey());
        //初始化缓存
        final BasicWrap<Integer> count = new BasicWrap<>(0);
        // Each page from getOriginPage is written through setList; PageLoop decides when to stop
        // from the page count the Page reports.
        PageLoop.invoke(new PageLoop.PageLoopHandler<T>() {
            @Override
            public List<T> getPageList(Page page) {
                return getOriginPage(page).getList();
            }

            @Override
            public void handler(List<T> list) {
                if (Util.isCollectionNotEmpty(list)) {
                    // Empty pages add nothing. The counter is a BasicWrap because the anonymous
                    // class cannot reassign a local variable.
                    count.set(count.get() + list.size());
                }
                setList(list);
            }
        });
        return count.get();
    }

    /**
     * Returns one page of source records for the requested Page; its getList supplies the records
     * to cache.
     */
    protected abstract Page getOriginPage(Page page);

    @PostConstruct
    public void init() {
        long startTime = System.nanoTime();
        int count = initLoadData();
        long stopTime = System.nanoTime();
        // Converts nanoseconds to seconds rounded to two places; for example, 1,234,567,890 ns is
        // logged as 1.23s.
        BigDecimal time = new BigDecimal((stopTime - startTime) / 1e9).setScale(2, BigDecimal.ROUND_HALF_UP);
        logger.info("写入缓存数据：" + getClass().getSimpleName() + "(共" + count + "条)(耗时" + time + "s)");
    }

}
