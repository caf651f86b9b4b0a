/*
 * Unchecked exception with a fixed message: the AI private cloud could not be reached.
 */
package com.solberix.plugin.conversation.exception.copilot;

public class AIPrivateCloudUnableToConnectException extends RuntimeException {

    public AIPrivateCloudUnableToConnectException() {
        super("AI private cloud not able to connect");
    }
}
