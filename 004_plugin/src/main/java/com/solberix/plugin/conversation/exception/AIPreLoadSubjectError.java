/*
 * Unchecked exception for subject preload failures, with a default or custom message.
 */
package com.solberix.plugin.conversation.exception;

public class AIPreLoadSubjectError extends RuntimeException {


    public AIPreLoadSubjectError() {
        super("ai preload error");

    }

    public AIPreLoadSubjectError(String msg) {
        super(msg);
    }
}
