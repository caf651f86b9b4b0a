/*
 * Disambiguation optimizer whose isOptimized reports false for every record, so the manager loop
 * never calls its optimize method.
 */
package com.solberix.plugin.conversation.service.optimize;

import com.solberix.plugin.ai.base.monitor.record.MonitorIssueRecordBean;

public class MonitorDisambiguationOptimizer implements MonitorIssueOptimizer {

    @Override
    public void optimize(MonitorIssueRecordBean disambiguationRecord) {
    }

    @Override
    public boolean isOptimized(MonitorIssueRecordBean disambiguationRecord) {
        return false;
    }
}
