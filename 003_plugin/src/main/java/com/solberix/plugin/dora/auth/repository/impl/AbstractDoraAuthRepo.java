/*
 * Runs repository database work through two templates, one returning a value and one not, so
 * subclasses log failures the same way and rethrow them unchecked.
 */
package com.solberix.plugin.dora.auth.repository.impl;

import com.fr.log.FineLoggerFactory;

/**
 * DAO 执行模板。
 *
 * 统一处理 DAO 上下文异常、日志和运行时异常转换。
 */
abstract class AbstractDoraAuthRepo {

    /**
     * Any exception, checked or unchecked, is logged with the action label and rewrapped in a
     * RuntimeException whose cause is the original.
     */
    protected <T> T runQuery(String action, QueryWork<T> work) {
        try {
            return work.run();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Dora auth query failed, action={}", action, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Same logging and wrapping as runQuery, for work that has no result.
     */
    protected void runDml(String action, DmlWork work) {
        try {
            work.run();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Dora auth DML failed, action={}", action, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 带返回值的 DAO 查询动作。
     */
    @FunctionalInterface
    protected interface QueryWork<T> {

        T run() throws Exception;
    }

    /**
     * 无返回值的 DAO 变更动作。
     */
    @FunctionalInterface
    protected interface DmlWork {

        void run() throws Exception;
    }
}
