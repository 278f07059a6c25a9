/*
 * Binds Book to the inherited BaseMapper statements and declares none of its own.
 */
package com.norletra.mybatis;

import com.norletra.base.BaseMapper;

public interface BookMapper extends BaseMapper<Book> {
}
