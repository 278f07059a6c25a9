package com.norletra.mapper;

import com.norletra.model.mysql.Column;
import com.norletra.model.mysql.Schema;
import com.norletra.model.mysql.TableView;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * mysql数据库映射
 */
public interface MySqlMapper {

    /**
     * 获取数据库列表
     */
    List<Schema> querySchemaList();

    /**
     * 获取数据库表列表
     */
    List<TableView> queryTableViewList(@Param("schema_name") String schema_name);

    /**
     * 获取表详细信息
     */
    TableView queryTableView(@Param("schema_name") String schema_name,@Param("table_name") String table_name);

    /**
     * 获取数据库表列报告列表
     */
    List<Column> queryColumnList(@Param("schema_name") String schema_name,@Param("table_name") String table_name);

}
