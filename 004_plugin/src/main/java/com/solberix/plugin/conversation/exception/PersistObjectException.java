/*
 * Unchecked exception carrying only a caller-supplied message.
 */
package com.solberix.plugin.conversation.exception;

public class PersistObjectException extends RuntimeException {


    public PersistObjectException(String message) {
        super(message);
    }

}
