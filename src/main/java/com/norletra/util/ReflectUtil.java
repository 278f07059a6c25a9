/*
 * Reflection helpers that read and write object properties. getClassAllField walks the class chain
 * and opens each instance field. getField, the property reader, the field writer and object2Map
 * all build on that list. Reads prefer public getters and fall back to fields, writes go straight
 * to fields, and Map inputs are handled as plain key lookups.
 */
package com.norletra.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 反射工具
 */
public class ReflectUtil {

    /**
     * 类及其父类的所有实例字段
     */
    public static List<Field> getClassAllField(Class<?> clazz) {
        List<Field> list = new ArrayList<>();
        // The walk goes from the given class upward and stops before Object, so subclass fields
        // come first. A name declared at two levels appears twice, and getField returns the
        // subclass one.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Static and compiler-generated fields are excluded, so only real instance state
                // is returned.
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                    // Making each field accessible is what lets later get and set calls reach
                    // private fields.
                    field.setAccessible(true);
                    list.add(field);
                }
            }
        }
        return list;
    }

    /**
     * Returns the first match in subclass-first order, or null when no instance field has that
     * name.
     */
    private static Field getField(Class<?> clazz, String name) {
        for (Field field : getClassAllField(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    /**
     * 取属性值，先找getter再找字段，Map取键值，没有则返回null
     */
    public static Object getObjectProperty(Object obj, String name) {
        // Maps short-circuit to a key lookup, so a missing key gives null and no reflection
        // happens.
        if (obj instanceof Map) {
            return ((Map) obj).get(name);
        }
        // For "city" the candidates are getCity and then isCity; an empty name makes substring
        // throw.
        String cap = name.substring(0, 1).toUpperCase() + name.substring(1);
        try {
            for (String methodName : new String[]{"get" + cap, "is" + cap}) {
                try {
                    // getMethod finds only public methods, inherited ones included; a missing
                    // method just moves on to the next candidate.
                    Method method = obj.getClass().getMethod(methodName);
                    return method.invoke(obj);
                } catch (NoSuchMethodException ignored) {
                }
            }
            // This is reached only when neither getter exists; an unknown name returns null rather
            // than failing.
            Field field = getField(obj.getClass(), name);
            return field == null ? null : field.get(obj);
        } catch (Exception e) {
            // Invocation or access failures are rethrown unchecked, so callers see a
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /**
     * 直接给字段赋值
     */
    public static void setObjectProperty2(Object obj, String name, Object value) {
        // Setters are bypassed entirely and the value is written straight into the field; an
        // unknown name throws.
        Field field = getField(obj.getClass(), name);
        if (field == null) {
            throw new RuntimeException(obj.getClass() + "没有字段" + name);
        }
        try {
            field.set(obj, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 对象的实例字段转为Map
     */
    public static Map<String, Object> object2Map(Object obj) {
        // A null object gives null, not an empty map.
        if (obj == null) {
            return null;
        }
        // LinkedHashMap keeps the field order, subclass fields first, so map keys follow the
        // declaration order.
        Map<String, Object> map = new LinkedHashMap<>();
        try {
            for (Field field : getClassAllField(obj.getClass())) {
                map.put(field.getName(), field.get(obj));
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return map;
    }
}
