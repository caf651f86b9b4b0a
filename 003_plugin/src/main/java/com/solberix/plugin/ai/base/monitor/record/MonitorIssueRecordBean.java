/*
 * Marks monitor records tied to a subject that also carry an operator status.
 */
package com.solberix.plugin.ai.base.monitor.record;

public interface MonitorIssueRecordBean extends MonitorRecordBean {
    String getSubjectId();
    OperatorStatus getOperatorStatus();
}
