/*
 * Sort rule as an analysis behaviour: a metric or calculated metric, a dimension list and an
 * ascending flag, with accessors and equality from Lombok.
 */
package com.solberix.plugin.conversation.model.bi.widget.behaviour;

import com.solberix.plugin.conversation.model.Model;
import com.solberix.plugin.conversation.model.bi.widget.Dimension;
import com.solberix.plugin.conversation.model.bi.widget.Metric;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

@Data
@EqualsAndHashCode
@Model("SortItem")
public class SortItem implements AnalysisBehaviour {
    Metric metric;
    CalculateMetric calculateMetric;
    List<Dimension> dimensions;
    boolean isAsc;
}
