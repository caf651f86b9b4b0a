/*
 * Unchecked exception with a fixed English message signalling high memory load; takes no
 * arguments.
 */
package com.solberix.plugin.conversation.exception;

/**
 * 内存高负载异常
 *
 */
public class AIMemoryHighLoadException extends RuntimeException {
    public AIMemoryHighLoadException() {
        super("Memory is under high load");
    }
}
