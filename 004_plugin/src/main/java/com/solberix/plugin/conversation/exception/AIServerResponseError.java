/*
 * Unchecked exception for bad AI server responses, with a default or caller-supplied message.
 */
package com.solberix.plugin.conversation.exception;

public class AIServerResponseError extends RuntimeException {


    public AIServerResponseError() {
        super("ai server response error");
    }

    public AIServerResponseError(String msg) {
        super(msg);
    }
}
