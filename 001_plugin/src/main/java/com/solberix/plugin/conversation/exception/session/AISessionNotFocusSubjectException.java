/*
 * Unchecked exception with a fixed message and no caller-supplied detail or cause.
 */
package com.solberix.plugin.conversation.exception.session;

public class AISessionNotFocusSubjectException extends RuntimeException{

    public AISessionNotFocusSubjectException() {
        super("ai session not focus subject");
    }
}
