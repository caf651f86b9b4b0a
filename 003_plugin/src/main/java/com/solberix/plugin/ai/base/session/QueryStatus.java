/*
 * Status values for a query round: processing, succeeded or failed.
 */
package com.solberix.plugin.ai.base.session;

public enum QueryStatus {

    /**
     * 处理中
     */
    PROCESSING,

    /**
     * 成功
     */
    SUCCESS,

    /**
     * 失败
     */
    FAILED
}
