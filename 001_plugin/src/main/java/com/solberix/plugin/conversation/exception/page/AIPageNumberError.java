/*
 * Unchecked exception that only carries the caller-supplied message, nothing else.
 */
package com.solberix.plugin.conversation.exception.page;

public class AIPageNumberError extends RuntimeException{

    public AIPageNumberError(String message) {
        super(message);
    }
}
