/*
 * Unchecked exception with a fixed message: the AI public cloud could not be reached.
 */
package com.solberix.plugin.conversation.exception.copilot;

public class AIPublicCloudUnableToConnectException extends RuntimeException {

    public AIPublicCloudUnableToConnectException() {
        super("AI public cloud not able to connect");
    }
}
