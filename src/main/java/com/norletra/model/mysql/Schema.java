/*
 * Bean carrying a single schema name, the element type of MySqlMapper's schema list.
 */
package com.norletra.model.mysql;

public class Schema {
    private String schema_name;
    public String getSchema_name() {
        return schema_name;
    }
    public void setSchema_name(String schema_name) {
        this.schema_name = schema_name;
    }
}
