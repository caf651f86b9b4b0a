/*
 * Unchecked exception whose message reports both sizes.
 */
package com.solberix.plugin.conversation.exception;

/**
 * 清洗表缓冲区超出范围异常
 */
public class TableCleanBufferOutOfSizeException extends RuntimeException {
    /**
     * For example, expected 100 and current 120 give a message ending "expected 100, current 120".
     */
    public TableCleanBufferOutOfSizeException(long expectedSize, long currentSize) {
        super("table clean buffer out of size, expected " + expectedSize + ", current " + currentSize);
    }
}
