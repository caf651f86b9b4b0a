/*
 * Unchecked exception that only carries the caller-supplied message, nothing else.
 */
package com.solberix.plugin.conversation.exception.page;

public class AIPageNextError extends RuntimeException{

    public AIPageNextError(String message) {
        super(message);
    }
}
