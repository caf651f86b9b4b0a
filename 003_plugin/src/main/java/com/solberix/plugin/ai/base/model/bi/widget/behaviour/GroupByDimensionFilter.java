package com.solberix.plugin.ai.base.model.bi.widget.behaviour;

import com.solberix.plugin.ai.base.model.Model;

@Model("GroupByDimensionFilter")
public class GroupByDimensionFilter extends GroupByFilter {
    public GroupByDimensionFilter() {
    }

    /**
     * Ignores every field, including filterBean, metric and calculateMetric, so any two
     * GroupByDimensionFilter instances are equal.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof GroupByDimensionFilter)) return false;
        final GroupByDimensionFilter other = (GroupByDimensionFilter) o;
        if (!other.canEqual((Object) this)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof GroupByDimensionFilter;
    }

    /**
     * Always 1, which matches equals.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        return result;
    }

    public String toString() {
        return "GroupByDimensionFilter()";
    }
}
