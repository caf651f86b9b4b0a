/*
 * Reports that an analysis plan name already exists, quoting the name in its message.
 */
package com.solberix.plugin.conversation.exception.analysis;

public class AnalysisPlanNameDuplicateException extends RuntimeException {

    public AnalysisPlanNameDuplicateException(String name) {
        super("analysis plan name '" + name + "' has already existed.");
    }
}
