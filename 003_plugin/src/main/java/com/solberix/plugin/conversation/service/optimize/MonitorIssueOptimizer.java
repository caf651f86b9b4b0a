/*
 * Contract the manager consults per issue record: isOptimized decides whether optimize is invoked
 * for that record.
 */
package com.solberix.plugin.conversation.service.optimize;

import com.solberix.plugin.ai.base.monitor.record.MonitorIssueRecordBean;

public interface MonitorIssueOptimizer {

    void optimize(MonitorIssueRecordBean issueRecord);

    boolean isOptimized(MonitorIssueRecordBean issueRecord);
}
