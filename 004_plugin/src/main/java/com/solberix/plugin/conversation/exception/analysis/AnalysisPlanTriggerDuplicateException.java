/*
 * Reports that an analysis plan trigger name already exists, quoting that trigger name in the
 * message.
 */
package com.solberix.plugin.conversation.exception.analysis;

public class AnalysisPlanTriggerDuplicateException extends RuntimeException {

    public AnalysisPlanTriggerDuplicateException(String triggerName) {
        super("analysis plan trigger '" + triggerName + "' has already existed.");
    }
}
