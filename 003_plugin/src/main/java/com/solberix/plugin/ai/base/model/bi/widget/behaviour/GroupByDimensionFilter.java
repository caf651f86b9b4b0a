/*
 * A group-by filter that adds no state of its own. Its overrides keep equality, hashing and the
 * type check aligned with GroupByFilter.
 */
package com.solberix.plugin.ai.base.model.bi.widget.behaviour;

import com.solberix.plugin.ai.base.model.Model;

@Model("GroupByDimensionFilter")
public class GroupByDimensionFilter extends GroupByFilter {
    public GroupByDimensionFilter() {
    }

    /**
     * Compares the inherited filterBean, metric and calculateMetric.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof GroupByDimensionFilter)) return false;
        final GroupByDimensionFilter other = (GroupByDimensionFilter) o;
        if (!other.canEqual((Object) this)) return false;
        if (!super.equals(o)) return false;
        return true;
    }

    /**
     * Narrowing canEqual makes the reverse check fail too. An instance of another GroupByFilter
     * subclass with matching fields calls this method and gets false, which keeps equality
     * symmetric.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof GroupByDimensionFilter;
    }

    /**
     * The inherited hash, which matches equals.
     */
    public int hashCode() {
        return super.hashCode();
    }

    public String toString() {
        return "GroupByDimensionFilter()";
    }
}
