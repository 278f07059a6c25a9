/*
 * Runs RedisDao, BaseCache, BaseRedisKey and SequenceNumber in a Spring test context whose project
 * name is norletra-redis-test. Each test works on its own keys. The tests cover raw Redis values
 * and collections, a cache filled from an in-memory source, key prefixing on a key holder bean,
 * and the sequence number format in the test and production profiles.
 */
package com.norletra.spring.redis;

import com.norletra.enums.ProfileEnum;
import com.norletra.spring.component.ProjectConfig;
import com.norletra.vo.BaseCache;
import com.norletra.vo.BaseRedisKey;
import com.norletra.vo.Page;
import com.norletra.vo.SequenceNumber;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit4.SpringRunner;

import static org.junit.Assert.*;

@RunWith(SpringRunner.class)
@ContextConfiguration(classes = {RedisDao.class, ProjectConfig.class, SequenceNumber.class,
        RedisJobsTest.ItemCache.class, RedisJobsTest.Keys.class})
@TestPropertySource(locations = "/project.properties", properties = {"project.name=norletra-redis-test"})
public class RedisJobsTest {

    public static class Item implements Serializable {
        private Long id;
        private String name;

        public Item() {
        }

        Item(long id, String name) {
            this.id = id;
            this.name = name;
        }

        public Long getId() { return id; }
        public void setId(Long id) { this.id = id; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
    }

    /** 使用方项目的缓存：源数据分页取出 */
    public static class ItemCache extends BaseCache<Item> {
        /**
         * The source data is kept out of id order: 3, 1, 2.
         */
        static List<Item> origin = new ArrayList<>(Arrays.asList(new Item(3, "c"), new Item(1, "a"), new Item(2, "b")));

        @Override
        protected Page getOriginPage(Page page) {
            page.setRowCount(origin.size());
            int end = Math.min(origin.size(), page.getOffset() + page.getPageSize());
            page.setList(new ArrayList<>(origin.subList(page.getOffset(), end)));
            return page;
        }
    }

    public static class Keys extends BaseRedisKey {
        /**
         * Becomes norletra-redis-test:orders once the bean is set up, while the int field keeps
         * its value.
         */
        private String orders = "orders";
        public int ignored = 1;
    }

    @Resource RedisDao redisDao;
    @Resource ProjectConfig projectConfig;
    @Resource SequenceNumber sequenceNumber;
    @Resource ItemCache itemCache;
    @Resource Keys keys;

    @Test
    public void valuesComeBackEqual() {
        String key = "norletra-redis-test:values";
        // Clears keys left by earlier runs so that counts and members start from nothing.
        redisDao.del(key, key + ":z", key + ":s", key + ":h", key + ":n");
        redisDao.set(key, new Item(5, "e"));
        assertEquals("e", redisDao.get(key, Item.class).getName());
        assertNull(redisDao.get(key + ":missing", Item.class));

        redisDao.zAdd(key + ":z", 2, "two");
        redisDao.zAdd(key + ":z", 1, "one");
        // zRange returns members by ascending score, so one comes first.
        assertEquals(Arrays.asList("one", "two"), new ArrayList<>(redisDao.zRange(key + ":z", String.class)));
        assertEquals(new HashSet<>(Arrays.asList("two")), redisDao.zRangeByScore(key + ":z", 1.5, 9, String.class));
        redisDao.zRem(key + ":z", "one");
        assertEquals(1L, (long) redisDao.zCard(key + ":z"));
        // A missing key gives an empty set, not null.
        assertTrue(redisDao.zRange(key + ":nothing", String.class).isEmpty());

        redisDao.sAdd(key + ":s", "x", "y");
        redisDao.sRem(key + ":s", "x");
        assertEquals(new HashSet<>(Arrays.asList("y")), redisDao.sMembers(key + ":s", String.class));

        redisDao.hSet(key + ":h", "f", 7);
        assertEquals(Integer.valueOf(7), redisDao.hGet(key + ":h", "f", Integer.class));

        redisDao.incr(key + ":n");
        redisDao.incr(key + ":n");
        // Two increments from nothing give 2, readable as an Integer.
        assertEquals(Integer.valueOf(2), redisDao.get(key + ":n", Integer.class));
        redisDao.expire(key + ":n", 100);
        assertTrue(redisDao.exists(key + ":n"));
        redisDao.del(key, key + ":z", key + ":s", key + ":h", key + ":n");
        assertFalse(redisDao.exists(key + ":n"));
    }

    @Test
    public void cacheLoadsEveryPageOrderedByIdAndInitDropsTheOld() {
        itemCache.set(new Item(9, "stale"));
        ItemCache.origin.add(new Item(4, "d"));
        try {
            // init must reload from origin, now 3, 1, 2, 4, and drop the stale item 9.
            itemCache.init();
        } finally {
            // Index 3 is the added item 4, so removing it restores the shared static source for
            // other tests.
            ItemCache.origin.remove(3);
        }
        List<Item> list = itemCache.getList();
        // The list is ordered by id, not by source order.
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L), Arrays.asList(list.get(0).getId(), list.get(1).getId(), list.get(2).getId(), list.get(3).getId()));
        assertNull(itemCache.get(9L));

        itemCache.set(new Item(2, "B"));
        assertEquals("B", itemCache.get(2L).getName());
        // Setting an existing id replaces that entry, so the list stays at 4.
        assertEquals(4, itemCache.getList().size());
        itemCache.delete(2L);
        assertNull(itemCache.get(2L));
        assertEquals(3, itemCache.getList().size());
    }

    @Test
    public void redisKeysArePrefixedWithTheProjectName() {
        assertEquals("norletra-redis-test:orders", keys.orders);
        assertEquals(1, keys.ignored);
    }

    @Test
    public void sequenceNumbersDifferAndAreMarkedOutsideProduction() {
        Set<String> numbers = new HashSet<>();
        for (int i = 0; i < 50; i++) {
            String no = sequenceNumber.generate("OD");
            // In the test profile, each number is TEST, then the prefix, then 20 digits, and all
            // 50 calls must differ.
            assertTrue(no, no.matches("TESTOD\\d{20}"));
            numbers.add(no);
        }
        assertEquals(50, numbers.size());
        // The profile field is changed directly and restored in finally so that other tests keep
        // the test profile.
        projectConfig.profile = ProfileEnum.production;
        try {
            assertTrue(sequenceNumber.generate("OD").matches("OD\\d{20}"));
        } finally {
            projectConfig.profile = ProfileEnum.test;
        }
    }
}
