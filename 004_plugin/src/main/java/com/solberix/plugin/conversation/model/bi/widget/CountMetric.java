/*
 * Count metric registered under the JSON type name "Count"; it adds a dimension to Metric.
 */
package com.solberix.plugin.conversation.model.bi.widget;

import com.solberix.plugin.conversation.model.Model;
import com.fr.stable.StringUtils;
import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = false)
@Data
@Model("Count")
public class CountMetric extends Metric {
    private String dimension;

    @Override
    public String getName() {
        // An empty name falls back to the default label "记录数".
        return StringUtils.isEmpty(name) ? "记录数" : name;
    }

    @Override
    public CountMetric clone() {
        // Copies dimension onto the copy that the superclass clone returns.
        CountMetric countMetric = (CountMetric) super.clone();
        countMetric.setDimension(dimension);
        return countMetric;
    }
}
