/*
 * Analysis behaviour that keeps a metric's largest or smallest limit rows, naming the metric as
 * either a plain or a calculated one.
 */
package com.solberix.plugin.ai.base.model.bi.widget.behaviour;

import com.solberix.plugin.ai.base.model.Model;
import com.solberix.plugin.ai.base.model.bi.widget.Metric;

import lombok.Data;
import org.jetbrains.annotations.Nullable;

/**
 * @Description 指标取前 N 或后 N 条：isMax 为真时取最大的 limit 条，否则取最小的
 **/
@Data
@Model("LimitMetric")
public class LimitMetric implements AnalysisBehaviour {
    @Nullable
    Metric metric;
    @Nullable
    CalculateMetric calculateMetric;
    private int limit;
    /**
     * Lombok names its accessors isMax() and setMax().
     */
    private boolean isMax;
}
