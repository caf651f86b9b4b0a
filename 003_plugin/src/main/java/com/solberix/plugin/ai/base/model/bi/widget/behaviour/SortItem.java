/*
 * Analysis behaviour that sorts by a plain or calculated metric along the listed dimensions.
 */
package com.solberix.plugin.ai.base.model.bi.widget.behaviour;

import com.solberix.plugin.ai.base.model.Model;
import com.solberix.plugin.ai.base.model.bi.widget.Dimension;
import com.solberix.plugin.ai.base.model.bi.widget.Metric;

import java.util.List;

import lombok.Data;

/**
 * @Description 按指标排序，dimensions 为排序所依附的维度
 **/
@Data
@Model("SortItem")
public class SortItem implements AnalysisBehaviour {
    Metric metric;
    CalculateMetric calculateMetric;
    List<Dimension> dimensions;
    /**
     * Lombok names its accessors isAsc() and setAsc().
     */
    boolean isAsc;
}
