/*
 * Unchecked exception with a fixed message saying attribution is unsupported.
 */
package com.solberix.plugin.conversation.exception;

public class AIAttributionNotSupportException extends RuntimeException {

    public AIAttributionNotSupportException() {
        super("ai attribution not support");
    }
}
