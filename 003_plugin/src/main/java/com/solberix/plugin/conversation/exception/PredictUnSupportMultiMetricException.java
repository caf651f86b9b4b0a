/*
 * Unchecked exception that carries only the message its caller supplies.
 */
package com.solberix.plugin.conversation.exception;

public class PredictUnSupportMultiMetricException extends RuntimeException {
    public PredictUnSupportMultiMetricException(String message) {
        super(message);
    }
}
