/*
 * Maps each key to an array of values, with helpers to read one position from a single entry or
 * the same position across all entries. Passing sort as true picks a LinkedHashMap, which keeps
 * insertion order; otherwise a HashMap is used. The values methods follow that map's order.
 */
package com.norletra.vo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MapMultiValue<K> {

    private Map<K, Object[]> map;

    public MapMultiValue() {
        this(false);
    }

    public MapMultiValue(boolean sort) {
        if (sort) {
            map = new LinkedHashMap<>();
        } else {
            map = new HashMap<>();
        }
    }

    /**
     * A second put for the same key replaces the whole array. put(k) with no values stores an
     * empty array.
     */
    public void put(K k, Object... objects) {
        map.put(k, objects);
    }

    public Object[] get(K k) {
        return map.get(k);
    }

    public Object get(K k, int index) {
        Object[] objects = map.get(k);
        if (objects != null) {
            // A missing key gives null; an index outside the entry's array throws
            // ArrayIndexOutOfBoundsException.
            return objects[index];
        }
        return null;
    }

    public List<Object[]> values() {
        return new ArrayList<>(map.values());
    }

    public List<Object> values(int index) {
        List<Object> list = new ArrayList<>();
        Collection<Object[]> values = map.values();
        for (Object[] objects : values) {
            // Every entry needs more than index elements. For example, entries [a,b] and [c] with
            // index 1 fail on [c].
            list.add(objects[index]);
        }
        return list;
    }

    public void remove(K k) {
        map.remove(k);
    }

}
