/*
 * Analysis behaviour that keeps a limited number of rows, the most or the least, judged by either
 * a Metric or a CalculateMetric.
 */
package com.solberix.plugin.conversation.model.bi.widget.behaviour;

import com.solberix.plugin.conversation.model.Model;
import com.solberix.plugin.conversation.model.bi.widget.Metric;

import lombok.Data;
import org.jetbrains.annotations.Nullable;

/**
 * @Description 指标的pk
 **/
@Data
@Model("LimitMetric")
public class LimitMetric implements AnalysisBehaviour {
    /**
     * 主语 Metric和CalculateMetric 二选一
     */
    @Nullable
    Metric metric;
    /**
     * Both subject fields are nullable, and nothing here checks that only one of them is set.
     */
    @Nullable
    CalculateMetric calculateMetric;
    /**
     * 限制条数
     */
    private int limit;
    /**
     * 最多 最少
     */
    private boolean isMax;
}
