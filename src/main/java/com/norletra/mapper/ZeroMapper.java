package com.norletra.mapper;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@SuppressWarnings("all")
public interface ZeroMapper {

    /**
     * sql查询
     */
    @Select("${sql}")
    List<Map<String,Object>> query(@Param("sql") String sql);

    /**
     * sql执行
     */
    @Update("${sql}")
    void update(@Param("sql") String sql);


}
