/*
 * Unchecked exception; the no-argument form leaves the message null, the other sets it.
 */
package com.solberix.plugin.conversation.exception;

public class AgentArtifactNotFoundException extends RuntimeException {
    public AgentArtifactNotFoundException() {
    }

    public AgentArtifactNotFoundException(String message) {
        super(message);
    }
}
