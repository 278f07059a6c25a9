/*
 * Runs arbitrary SQL through MyBatis. The sql argument is spliced in as raw text through ${sql},
 * and #{params[i]} placeholders inside that text bind the positional params.
 */
package com.norletra.mapper;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@SuppressWarnings("all")
public interface ZeroMapper {

    /**
     * sql查询，sql中的#{params[i]}绑定params
     */
    @Select("${sql}")
    List<Map<String,Object>> query(@Param("sql") String sql, @Param("params") Object... params);

    /**
     * sql执行，sql中的#{params[i]}绑定params
     */
    @Update("${sql}")
    void update(@Param("sql") String sql, @Param("params") Object... params);


}
