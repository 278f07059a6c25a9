/*
 * Builds a new bean class at run time that has every field of a source object plus extra named
 * properties, then fills an instance of it. create wraps the source, set queues extra key/value
 * pairs, and generate declares all properties with CGLIB's BeanGenerator. BeanMap then copies the
 * source's field values in first and the extra values after them.
 */
package com.norletra.vo;

import com.norletra.util.ReflectUtil;
import com.norletra.util.Util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.springframework.cglib.beans.BeanGenerator;
import org.springframework.cglib.beans.BeanMap;

public class DynamicObject {

    private Object object;
    /**
     * Extra properties are kept in the order they were added; repeated keys are not merged.
     */
    private List<KeyValue<String, Object>> propertys;

    private DynamicObject(Object object) {
        this.object = object;
        propertys = new ArrayList<KeyValue<String, Object>>();
    }

    public static DynamicObject create(Object object) {
        return new DynamicObject(object);
    }

    public DynamicObject set(String key, Object value) {
        // The value must be non-null, because generate uses its runtime class as the property
        // type.
        propertys.add(new KeyValue(key, value));
        return this;
    }

    public Object generate() {
        try {
            Object newObj = null;
            BeanMap beanMap = null;

            // The source object must be non-null; its fields are whatever
            // ReflectUtil.getClassAllField returns for its class.
            List<Field> fieldList = ReflectUtil.getClassAllField(object.getClass());
            // With no fields and no extras, no bean is built and generate returns null.
            if (Util.isCollectionNotEmpty(fieldList) || Util.isCollectionNotEmpty(propertys)) {
                BeanGenerator bean = new BeanGenerator();
                if (Util.isCollectionNotEmpty(fieldList)) {
                    for (Field field : fieldList) {
                        // Made accessible so the later field.get can read private fields.
                        field.setAccessible(true);
                        bean.addProperty(field.getName(), field.getType());
                    }
                }
                if (Util.isCollectionNotEmpty(propertys)) {
                    for (KeyValue<String, Object> kv : propertys) {
                        // For example, an Integer value declares an Integer property, whatever
                        // type the caller had in mind.
                        bean.addProperty(kv.getKey(), kv.getValue().getClass());
                    }
                }
                newObj = bean.create();
                beanMap = BeanMap.create(newObj);
            }

            // beanMap is non-null only when the block above ran, so the repeated emptiness checks
            // add no new case.
            if (beanMap != null && (Util.isCollectionNotEmpty(fieldList) || Util.isCollectionNotEmpty(propertys))) {
                if (Util.isCollectionNotEmpty(fieldList)) {
                    for (Field field : fieldList) {
                        field.setAccessible(true);
                        beanMap.put(field.getName(), field.get(object));
                    }
                }
                if (Util.isCollectionNotEmpty(propertys)) {
                    for (KeyValue<String, Object> kv : propertys) {
                        beanMap.put(kv.getKey(), kv.getValue());
                    }
                }
            }
            return newObj;
        } catch (Exception e) {
            // Any reflection or generation failure is rethrown unchecked, with the original
            // exception as its cause.
            throw new RuntimeException(e);
        }
    }

}
