/*
 * Unchecked exception that only carries the caller-supplied message, nothing else.
 */
package com.solberix.plugin.conversation.exception.page;

public class AIPageTypeError extends RuntimeException{

    public AIPageTypeError(String message) {
        super(message);
    }
}
