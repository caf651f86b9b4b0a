/*
 * Unchecked exception reporting that the named function point is not supported.
 */
package com.solberix.plugin.conversation.exception;

public class AIFunctionNotSupportException extends RuntimeException {

    public AIFunctionNotSupportException(String functionName) {
        super("功能点「" + functionName + "」不支持");
    }
}
