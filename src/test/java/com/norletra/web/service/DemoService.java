/*
 * Inserts a row into norletra_tx and can throw a checked exception after the insert, and reports
 * the current thread's transaction read-only flag.
 */
package com.norletra.web.service;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Service
public class DemoService {

    @Resource
    JdbcTemplate jdbcTemplate;

    public void addRow(String name, boolean fail) throws Exception {
        jdbcTemplate.update("INSERT INTO norletra_tx (name) VALUES (?)", name);
        if (fail) {
            throw new Exception("写入失败");
        }
    }

    public boolean queryReadOnly() {
        // Gives false when no transaction is active on this thread.
        return TransactionSynchronizationManager.isCurrentTransactionReadOnly();
    }
}
