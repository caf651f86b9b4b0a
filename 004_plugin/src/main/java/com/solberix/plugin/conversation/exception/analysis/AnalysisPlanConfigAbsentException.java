/*
 * Thrown for an invalid analysis plan config id; the id is embedded in the message.
 */
package com.solberix.plugin.conversation.exception.analysis;

public class AnalysisPlanConfigAbsentException extends RuntimeException {

    public AnalysisPlanConfigAbsentException(String configId) {
        super("analysis plan config id " + configId + " is invalid");
    }
}
