/*
 * Implements MonitorIssueOptimizer. isOptimized returns false for every record, so
 * MonitorIssueOptimizerManager never calls its optimize.
 */
package com.solberix.plugin.conversation.service.optimize;

import com.solberix.plugin.conversation.bean.monitor.record.MonitorIssueRecordBean;

/**
 * 描述：
 * 监控指标优化器
 */
public class MonitorDisambiguationOptimizer implements MonitorIssueOptimizer {

    @Override
    public void optimize(MonitorIssueRecordBean issueRecordBean) {
    }


    @Override
    public boolean isOptimized(MonitorIssueRecordBean issueRecordBean) {
        return false;
    }

}
