package com.solberix.plugin.conversation.service.optimize;

import com.solberix.plugin.conversation.bean.monitor.record.MonitorIssueRecordBean;

/**
 * 描述：
 * 监控指标优化器接口
 */
public interface MonitorIssueOptimizer {

    /**
     * 根据监控问题记录优化
     */
    void optimize(MonitorIssueRecordBean issueRecordBean);


    /**
     * 是否被优化
     */
    boolean isOptimized(MonitorIssueRecordBean issueRecordBean);
}
