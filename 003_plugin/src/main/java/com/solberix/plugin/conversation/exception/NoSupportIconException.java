/*
 * Unchecked exception with a fixed message that does not name the rejected icon type.
 */
package com.solberix.plugin.conversation.exception;

public class NoSupportIconException extends RuntimeException {
    public NoSupportIconException() {
        super("not support icon type");
    }
}
