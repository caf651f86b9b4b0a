/*
 * Unchecked exception with a fixed message and no caller detail or cause.
 */
package com.solberix.plugin.conversation.exception.session;

public class AIRefreshSessionFailedException extends RuntimeException{

    public AIRefreshSessionFailedException() {
        super("refresh session failed");
    }
}
