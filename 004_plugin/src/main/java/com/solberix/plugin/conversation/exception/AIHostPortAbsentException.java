/*
 * Unchecked exception with a fixed message for a missing AI host or port.
 */
package com.solberix.plugin.conversation.exception;

public class AIHostPortAbsentException extends RuntimeException {


    public AIHostPortAbsentException() {
        super("AI host or port is absent");

    }
}
