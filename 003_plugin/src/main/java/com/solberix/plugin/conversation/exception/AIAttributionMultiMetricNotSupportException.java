/*
 * Unchecked exception with a fixed message; its constructor takes no arguments, so callers cannot
 * add detail.
 */
package com.solberix.plugin.conversation.exception;

public class AIAttributionMultiMetricNotSupportException extends RuntimeException {
    public AIAttributionMultiMetricNotSupportException() {
        super("ai attribution not support multi metric fields");
    }
}
