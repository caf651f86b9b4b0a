/*
 * Unchecked exception for preload memory shortfalls, with either a fixed message or one reporting
 * three memory amounts.
 */
package com.solberix.plugin.conversation.exception;

/**
 * 预加载内存异常
 *
 * 
 */
public class PreloadMemoryException extends RuntimeException {

    public PreloadMemoryException() {
        super("Preload memory error");
    }

    /**
     * Each amount is divided by 1000000.0 and labelled MB, so a value of 2500000 prints as 2.5 MB.
     */
    public PreloadMemoryException(long expectedMemory, long usedMemory, long freeMemory) {
        super("Preload memory error, expected " + (expectedMemory / 1000000.0) + " MB, used " + (usedMemory / 1000000.0) + " MB, available cache " + (freeMemory / 1000000.0) + " MB");
    }
}
