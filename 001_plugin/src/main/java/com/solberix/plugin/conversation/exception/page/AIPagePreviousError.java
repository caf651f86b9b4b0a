/*
 * Unchecked exception that only carries the caller-supplied message, nothing else.
 */
package com.solberix.plugin.conversation.exception.page;

public class AIPagePreviousError extends RuntimeException{

    public AIPagePreviousError(String message) {
        super(message);
    }
}
