/*
 * Common base for filter behaviours that carry one FilterBean; DetailFilter and GroupByFilter
 * extend it. Equality and hashing depend only on that bean, so they follow whatever
 * FilterBean.equals and hashCode do.
 */
package com.solberix.plugin.ai.base.model.bi.widget.behaviour;

import com.solberix.dashboard.api.bean.widget.filter.FilterBean;

public abstract class AbstractFilter implements AnalysisBehaviour {

    protected FilterBean filterBean;

    public AbstractFilter() {
    }

    public FilterBean getFilterBean() {
        return this.filterBean;
    }

    public void setFilterBean(final FilterBean filterBean) {
        this.filterBean = filterBean;
    }

    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof AbstractFilter)) return false;
        final AbstractFilter other = (AbstractFilter) o;
        // Calling the other side's canEqual lets a subclass such as GroupByDimensionFilter refuse
        // a plain match, keeping a.equals(b) and b.equals(a) in step.
        if (!other.canEqual((Object) this)) return false;
        final Object this$filterBean = this.getFilterBean();
        final Object other$filterBean = other.getFilterBean();
        if (this$filterBean == null ? other$filterBean != null : !this$filterBean.equals(other$filterBean))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof AbstractFilter;
    }

    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $filterBean = this.getFilterBean();
        // A null filterBean gives 102, and GroupByFilter starts its own hash from this value.
        result = result * PRIME + ($filterBean == null ? 43 : $filterBean.hashCode());
        return result;
    }

    public String toString() {
        return "AbstractFilter(filterBean=" + this.getFilterBean() + ")";
    }
}
