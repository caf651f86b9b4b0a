/*
 * Unchecked exception with a fixed message saying an AI subject or model is absent.
 */
package com.solberix.plugin.conversation.exception.copilot;

public class AISubjectOrModelAbsentException extends RuntimeException {

    public AISubjectOrModelAbsentException() {
        super("ai subject or model absent exception");
    }
}
