/*
 * Unchecked exception whose message is supplied entirely by the caller.
 */
package com.solberix.plugin.conversation.exception;

public class AISuperAdminSupportException extends RuntimeException {

    public AISuperAdminSupportException(String message) {
        super(message);
    }

}
