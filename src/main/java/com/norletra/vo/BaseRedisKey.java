/*
 * Once injection is done, puts the project name and a colon in front of every String field of the
 * bean. Subclasses can therefore declare key constants as plain suffixes. Which fields are visited
 * depends on ReflectUtil.getClassAllField.
 */
package com.norletra.vo;

import com.norletra.spring.component.ProjectConfig;
import com.norletra.util.ReflectUtil;
import com.norletra.util.Util;

import java.lang.reflect.Field;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

public class BaseRedisKey {

    @Resource
    ProjectConfig projectConfig;

    @PostConstruct
    public void init() {
        List<Field> fieldList = ReflectUtil.getClassAllField(this.getClass());
        if (Util.isCollectionNotEmpty(fieldList)) {
            for (Field field : fieldList) {
                // Only String fields are changed. With projectName "shop", a field holding "lock"
                // becomes "shop:lock", and a null field becomes "shop:null".
                if (field.getType() == String.class) {
                    try {
                        // If reading the field throws IllegalAccessException, the error is
                        // printed, that field keeps its value, and the loop goes on.
                        ReflectUtil.setObjectProperty2(this, field.getName(), projectConfig.projectName + ":" + field.get(this));
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

}
