/*
 * Row bean for column metadata from the database catalogue. The snake_case field names match the
 * column labels, so a mapper that matches by name fills them directly. SqlJobsTest reads these
 * through getColumnList.
 */
package com.norletra.model.mysql;

public class Column {
    private String column_name;
    /**
     * Holds only the bare type name, for example "varchar", while column_type holds the full
     * declaration such as "varchar(20)".
     */
    private String data_type;
    private String column_type;
    /**
     * A primary-key column reads "PRI", as the test checks for id.
     */
    private String column_key;
    private String column_comment;

    public String getColumn_name() {
        return column_name;
    }

    public void setColumn_name(String column_name) {
        this.column_name = column_name;
    }

    public String getData_type() {
        return data_type;
    }

    public void setData_type(String data_type) {
        this.data_type = data_type;
    }

    public String getColumn_type() {
        return column_type;
    }

    public void setColumn_type(String column_type) {
        this.column_type = column_type;
    }

    public String getColumn_key() {
        return column_key;
    }

    public void setColumn_key(String column_key) {
        this.column_key = column_key;
    }

    public String getColumn_comment() {
        return column_comment;
    }

    public void setColumn_comment(String column_comment) {
        this.column_comment = column_comment;
    }
}
