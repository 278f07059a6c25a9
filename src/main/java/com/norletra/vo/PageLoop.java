/*
 * Repeatedly asks a handler for one page and passes that page's list back for processing, starting
 * from a new Page of the given size (default 50). The loop always runs at least once. After each
 * page it increments the page number and stops once that number passes getPageNum, so the count
 * the Page reports after getPageList decides how many pages are fetched.
 */
package com.norletra.vo;

import java.util.List;

public class PageLoop {

    public static void invoke(PageLoopHandler pageLoopHandler) {
        invoke(50, pageLoopHandler);
    }

    public static void invoke(int pageSize, PageLoopHandler pageLoopHandler) {
        Page page = new Page(pageSize);
        do {
            List list = pageLoopHandler.getPageList(page);
            pageLoopHandler.handler(list);
            page.setPageNo(page.getPageNo() + 1);
        } while (page.getPageNo() <= page.getPageNum());
    }

    public interface PageLoopHandler<T> {
        List<T> getPageList(Page page);

        void handler(List<T> list);
    }

}
