/*
 * Supplies the list of rows for a given Page of data.
 */
package com.norletra.excel;

import com.norletra.vo.Page;

import java.util.List;

public interface ExcelPageDataHandler {
    List getPageList(Page page);
}
