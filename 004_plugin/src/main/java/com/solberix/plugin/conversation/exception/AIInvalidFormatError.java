/*
 * Unchecked exception carrying a fixed invalid-format message, with no cause or detail.
 */
package com.solberix.plugin.conversation.exception;

public class AIInvalidFormatError extends RuntimeException {


    public AIInvalidFormatError() {
        super("invalid format error");

    }
}
