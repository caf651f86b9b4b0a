/*
 * Despite its name, this is an unchecked RuntimeException rather than a java.lang.Error.
 */
package com.solberix.plugin.conversation.exception;

public class PreloadNumberLimitError extends RuntimeException {
    public PreloadNumberLimitError(String message) {
        super(message);
    }
}
