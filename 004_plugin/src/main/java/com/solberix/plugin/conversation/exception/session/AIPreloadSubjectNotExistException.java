/*
 * Reports a subject id absent from the AI, formatted into a fixed message template by
 * String.format.
 */
package com.solberix.plugin.conversation.exception.session;

public class AIPreloadSubjectNotExistException extends RuntimeException {

    private static final String MESSAGE = "The subject %s does not exist in ai";

    public AIPreloadSubjectNotExistException(String subjectId) {
        super(String.format(MESSAGE, subjectId));
    }
}
