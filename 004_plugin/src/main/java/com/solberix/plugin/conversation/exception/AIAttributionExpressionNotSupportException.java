/*
 * Unchecked exception with a fixed message for attribution requests that involve expression
 * analysis.
 */
package com.solberix.plugin.conversation.exception;

public class AIAttributionExpressionNotSupportException extends RuntimeException {

    /**
     * A fixed serial id keeps the serialized form stable across recompiles.
     */
    private static final long serialVersionUID = -7212863365317420405L;

    public AIAttributionExpressionNotSupportException() {
        super("ai attribution not support expression analysis");
    }
}
