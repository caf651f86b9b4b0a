/*
 * Wraps a failure raised while an agent runs and, when a cause is present, shows the cause in
 * place of itself. The message appends the cause's message. The text form and every
 * printStackTrace variant come from the cause. Each override falls back to the plain
 * RuntimeException behavior when getCause() is null.
 */
package com.solberix.plugin.dora.agent.exception;

import java.io.PrintStream;
import java.io.PrintWriter;

public class AgentExecuteRuntimeException extends RuntimeException {
    public AgentExecuteRuntimeException(String message, Throwable e) {
        // Suppression stays enabled but the stack trace is not writable, so this wrapper records
        // no trace of its own and the printing overrides show the cause's trace instead.
        super(message, e, true, false);
    }

    @Override
    public String getMessage() {
        var msg = super.getMessage();
        // With no cause the message ends in a bare ": ", as in "run failed: ". A cause whose
        // message is null gives "run failed: null".
        return msg + ": " + (null == getCause() ? "" : getCause().getMessage());
    }

    @Override
    public String toString() {
        if (null == getCause()) {
            return super.toString();
        } else {
            // Returns only the cause's text, so this wrapper's class and message do not appear.
            return getCause().toString();
        }
    }

    @Override
    public void printStackTrace() {
        if (null == getCause()) {
            super.printStackTrace();
        } else {
            getCause().printStackTrace();
        }
    }

    @Override
    public void printStackTrace(PrintStream s) {
        if (null == getCause()) {
            super.printStackTrace(s);
        } else {
            getCause().printStackTrace(s);
        }
    }

    @Override
    public void printStackTrace(PrintWriter s) {
        if (null == getCause()) {
            super.printStackTrace(s);
        } else {
            getCause().printStackTrace(s);
        }
    }
}
