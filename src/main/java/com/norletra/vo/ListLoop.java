/*
 * Calls a handler once for each element of a list, passing the element and its zero-based index; a
 * null or empty list causes no calls.
 */
package com.norletra.vo;

import com.norletra.util.Util;

import java.util.List;

public class ListLoop {

    public static <T> void invoke(List<T> list, ListLoopHandler<T> listLoopHandler) {
        if (Util.isCollectionNotEmpty(list)) {
            for (int i = 0; i < list.size(); i++) {
                listLoopHandler.handler(list.get(i), i);
            }
        }
    }

    public interface ListLoopHandler<T> {

        void handler(T one, int i);

    }

}
