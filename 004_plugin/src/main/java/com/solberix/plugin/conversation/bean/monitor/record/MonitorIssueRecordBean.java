package com.solberix.plugin.conversation.bean.monitor.record;

/**
 * Description: the issue record bean.
 */
public interface MonitorIssueRecordBean extends MonitorRecordBean {
    /**
     * the subject id.
     * @return the subject id.
     */
    String getSubjectId();

    /**
     * the operator status.
     * @return the operator status.
     */
    OperatorStatus getOperatorStatus();
}
