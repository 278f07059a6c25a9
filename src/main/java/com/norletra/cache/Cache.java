/*
 * Declares a generic key-value cache: put has a variant that takes an expire value, and the
 * interface also covers capacity checks, eviction through eliminate, and removal.
 */
package com.norletra.cache;

/**
 * 缓存服务接口
 */
public interface Cache<K, V> {
    int size();

    long getDefaultExpire();

    void put(K key, V value);

    void put(K key, V value, long expire);

    V get(K key);

    /**
     * 返回清除数据的个数
     */
    int eliminate();

    boolean isFull();

    void remove(K key);

    void clear();

    public int getCacheSize();

    boolean isEmpty();
}
