/*
 * Unchecked exception whose message is a fixed prefix followed by the given function name.
 */
package com.solberix.plugin.conversation.exception;

public class AIFunctionNotSupportException extends RuntimeException {
    public AIFunctionNotSupportException(String functionName) {
        super("Function not support: " + functionName);
    }
}
