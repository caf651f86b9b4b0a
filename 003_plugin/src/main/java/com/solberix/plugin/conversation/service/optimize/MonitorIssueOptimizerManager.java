/*
 * Holds a static instance with a fixed list of optimizers filled in the constructor. Its optimize
 * method walks that list in insertion order and applies each optimizer that accepts the record.
 */
package com.solberix.plugin.conversation.service.optimize;

import com.solberix.plugin.ai.base.monitor.record.MonitorIssueRecordBean;
import com.solberix.plugin.conversation.context.AutoBind;

import java.util.ArrayList;
import java.util.List;

@AutoBind
public class MonitorIssueOptimizerManager {

    private final List<MonitorIssueOptimizer> optimizers = new ArrayList<>();

    private static final MonitorIssueOptimizerManager instance = new MonitorIssueOptimizerManager();

    /**
     * The private constructor registers the optimizers once. List order is the order in which they
     * are tried.
     */
    private MonitorIssueOptimizerManager() {
        optimizers.add(new MonitorDisambiguationOptimizer());
    }

    public static MonitorIssueOptimizerManager getInstance() {
        return instance;
    }

    public void optimize(MonitorIssueRecordBean issueRecord) {
        for (MonitorIssueOptimizer optimizer : optimizers) {
            // Only an optimizer returning true here gets optimize called. With the single
            // registered optimizer this is never true, so no record is changed.
            if (optimizer.isOptimized(issueRecord)) {
                optimizer.optimize(issueRecord);
            }
        }
    }
}
