/*
 * Unchecked exception with a fixed Chinese message saying metric dimension Q&A does not support
 * this question.
 */
package com.solberix.plugin.conversation.exception.dc;

/**
 * 指标维度看板问答暂定不支持的问法
 *
 */
public class DCQueryNotSupportedException extends RuntimeException {
    public DCQueryNotSupportedException() {
        super("指标维度问答不支持此问法");
    }
}
