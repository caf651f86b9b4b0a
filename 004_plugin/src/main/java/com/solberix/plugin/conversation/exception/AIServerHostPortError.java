/*
 * Unchecked exception with the same fixed missing host-or-port message as
 * AIHostPortAbsentException.
 */
package com.solberix.plugin.conversation.exception;

public class AIServerHostPortError extends RuntimeException {


    public AIServerHostPortError() {
        super("AI host or port is absent");

    }
}
