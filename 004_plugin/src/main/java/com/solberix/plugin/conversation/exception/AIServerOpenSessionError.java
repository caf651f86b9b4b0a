/*
 * Unchecked exception with a fixed message for failing to open a server session.
 */
package com.solberix.plugin.conversation.exception;

public class AIServerOpenSessionError extends RuntimeException {


    public AIServerOpenSessionError() {
        super("ai sever open session error");

    }
}
