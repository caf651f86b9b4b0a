/*
 * Unchecked exception for version problems, built from free text or a model and conversation
 * version pair.
 */
package com.solberix.plugin.conversation.exception;

public class AIVersionError extends RuntimeException {

    public AIVersionError(String errorMsg) {
        super(errorMsg);
    }

    /**
     * Both versions are concatenated into the message, so a null version prints as "null".
     */
    public AIVersionError(String modelVersion, String conversationVersion) {
        super("ai version error: modelVersion is " + modelVersion + ", conversationVersion is " + conversationVersion);
    }
}
