/*
 * Paging state: the page requested, its size, the total row count and the rows of the current
 * page.
 */
package com.norletra.vo;

import java.util.List;

/**
 * 分页
 */
public class Page {

    /**
     * 当前页，从1开始
     */
    private int pageNo = 1;
    private int pageSize = 10;
    private long rowCount;
    /**
     * A raw List, so it can hold beans or maps depending on the query that fills it.
     */
    private List list;

    public Page() {
    }

    public Page(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * 总页数
     */
    public int getPageNum() {
        // Ceiling division: 5 rows at 2 per page gives (5 + 1) / 2 = 3 pages; a pageSize of 0
        // throws ArithmeticException.
        return (int) ((rowCount + pageSize - 1) / pageSize);
    }

    /**
     * 当前页第一行的偏移
     */
    public int getOffset() {
        // Page 3 at 2 per page starts at offset (3 - 1) * 2 = 4.
        return (pageNo - 1) * pageSize;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public long getRowCount() {
        return rowCount;
    }

    public void setRowCount(long rowCount) {
        this.rowCount = rowCount;
    }

    public List getList() {
        return list;
    }

    public void setList(List list) {
        this.list = list;
    }
}
