/*
 * Unchecked exception thrown with a fixed message and no way to attach detail.
 */
package com.solberix.plugin.conversation.exception;

public class DCPreloadConfigNoAuthorityException extends RuntimeException {
    public DCPreloadConfigNoAuthorityException() {
        super("DC preload config no authority exception");
    }
}
