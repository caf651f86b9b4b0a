/*
 * Singleton that passes an issue record through each registered optimizer in list order. It calls
 * optimize only on those whose isOptimized returns true for that record.
 */
package com.solberix.plugin.conversation.service.optimize;

import com.solberix.plugin.conversation.bean.monitor.record.MonitorIssueRecordBean;
import com.solberix.plugin.conversation.context.AutoBind;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：
 * 监控指标优化管理
 */
@AutoBind
public class MonitorIssueOptimizerManager {
    /**
     * Filled in the private constructor and never changed afterwards. It holds just the
     * MonitorDisambiguationOptimizer.
     */
    private List<MonitorIssueOptimizer> optimizers = new ArrayList<>();

    private static final MonitorIssueOptimizerManager instance = new MonitorIssueOptimizerManager();

    private MonitorIssueOptimizerManager() {
        optimizers.add(new MonitorDisambiguationOptimizer());
    }

    /**
     * Returns the static instance, which is built eagerly when the class loads.
     */
    public static MonitorIssueOptimizerManager getInstance() {
        return instance;
    }

    public void optimize(MonitorIssueRecordBean issueRecord) {
        for (MonitorIssueOptimizer optimizer : optimizers) {
            if (optimizer.isOptimized(issueRecord)) {
                optimizer.optimize(issueRecord);
            }
        }
    }
}
