/*
 * Unchecked exception whose fixed message reports that the metric dimension session count limit is
 * reached.
 */
package com.solberix.plugin.conversation.exception;

/**
 * 指标维度会话数量达到上限异常
 *
 * 
 */
public class AISessionReachLimitError extends RuntimeException {
    public AISessionReachLimitError() {
        super("The metric dimension session limit has been reached.");
    }
}
