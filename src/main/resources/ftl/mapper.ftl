<?xml version="1.0" encoding="UTF-8" ?>
<!DOCTYPE mapper PUBLIC "-//mybatis.org//DTD Mapper 3.0//EN" "http://mybatis.org/dtd/mybatis-3-mapper.dtd">
<!-- ${tableComment!} 生成时间：${xcode.getNowTime()} -->
<mapper namespace="${basePackage}.mapper.${mouduleName}.${className}Mapper">

    <resultMap id="BaseResultMap" type="${basePackage}.model.${mouduleName}.${className}">
<#list columns as column>
        <result column="${column.column_name}" property="${xcode.getVariableName(column.column_name)}"/>
</#list>
    </resultMap>

    <sql id="table">${schemaName}`${tableName}`</sql>

    <sql id="where">
        <where>
<#list columns as column>
            <if test="${xcode.getVariableName(column.column_name)} != null">AND `${column.column_name}` = ${r"#{"}${xcode.getVariableName(column.column_name)}}</if>
</#list>
        </where>
    </sql>

    <select id="query" resultMap="BaseResultMap">
        SELECT * FROM <include refid="table"/> WHERE `id` = ${r"#{id}"}
    </select>

    <select id="queryList" resultMap="BaseResultMap">
        SELECT * FROM <include refid="table"/> <include refid="where"/> ORDER BY `id`
        <if test="__LIMIT != null">LIMIT ${r"#{__LIMIT}"}</if>
    </select>

    <select id="queryByPage" resultMap="BaseResultMap">
        SELECT * FROM <include refid="table"/> ORDER BY `id`
    </select>

    <select id="queryAll" resultMap="BaseResultMap">
        SELECT * FROM <include refid="table"/> ORDER BY `id`
    </select>

    <insert id="insert" useGeneratedKeys="true" keyProperty="id">
        INSERT INTO <include refid="table"/> (<#list columns?filter(c -> c.column_name != "id") as column>`${column.column_name}`<#sep>, </#list>)
        VALUES (<#list columns?filter(c -> c.column_name != "id") as column>${r"#{"}${xcode.getVariableName(column.column_name)}}<#sep>, </#list>)
    </insert>

    <insert id="insertList">
        INSERT INTO <include refid="table"/> (<#list columns?filter(c -> c.column_name != "id") as column>`${column.column_name}`<#sep>, </#list>) VALUES
        <foreach collection="list" item="item" separator=",">
            (<#list columns?filter(c -> c.column_name != "id") as column>${r"#{item."}${xcode.getVariableName(column.column_name)}}<#sep>, </#list>)
        </foreach>
    </insert>

    <update id="update">
        UPDATE <include refid="table"/> SET
<#list columns?filter(c -> c.column_name != "id") as column>
            `${column.column_name}` = ${r"#{"}${xcode.getVariableName(column.column_name)}}<#sep>,</#sep>
</#list>
        WHERE `id` = ${r"#{id}"}
    </update>

    <update id="updateDynamic">
        UPDATE <include refid="table"/>
        <set>
<#list columns?filter(c -> c.column_name != "id") as column>
            <if test="${xcode.getVariableName(column.column_name)} != null">`${column.column_name}` = ${r"#{"}${xcode.getVariableName(column.column_name)}},</if>
</#list>
        </set>
        WHERE `id` = ${r"#{id}"}
    </update>

    <delete id="delete">
        DELETE FROM <include refid="table"/> WHERE `id` = ${r"#{id}"}
    </delete>

    <delete id="deleteBy">
        DELETE FROM <include refid="table"/> <include refid="where"/>
    </delete>

    <select id="lockRow" resultType="long">
        SELECT `id` FROM <include refid="table"/> WHERE `id` = ${r"#{id}"} FOR UPDATE
    </select>

</mapper>
