/*
 * Unchecked exception with a default server prediction error message or custom text.
 */
package com.solberix.plugin.conversation.exception;

public class AIServerHistoryError extends RuntimeException {


    public AIServerHistoryError() {
        super("ai server prediction error");

    }

    public AIServerHistoryError(String msg) {
        super(msg);
    }
}
