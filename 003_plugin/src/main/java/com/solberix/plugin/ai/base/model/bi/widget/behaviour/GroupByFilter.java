/*
 * Abstract filter that pairs the inherited FilterBean with a metric Item and the CalculateMetric
 * settings for that metric. Equality and hashing build on AbstractFilter's, so the bean, the
 * metric and the calculation must all match.
 */
package com.solberix.plugin.ai.base.model.bi.widget.behaviour;

import com.solberix.plugin.ai.base.model.bi.widget.Item;

public abstract class GroupByFilter extends AbstractFilter {

    /**
     * These fields are package-private, so classes in this package can read and set both directly
     * as well as through the accessors.
     */
    Item metric;
    CalculateMetric calculateMetric;

    public GroupByFilter() {
    }

    public Item getMetric() {
        return this.metric;
    }

    public CalculateMetric getCalculateMetric() {
        return this.calculateMetric;
    }

    public void setMetric(final Item metric) {
        this.metric = metric;
    }

    public void setCalculateMetric(final CalculateMetric calculateMetric) {
        this.calculateMetric = calculateMetric;
    }

    /**
     * Compares the inherited filterBean, then metric and calculateMetric.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof GroupByFilter)) return false;
        final GroupByFilter other = (GroupByFilter) o;
        if (!other.canEqual((Object) this)) return false;
        // super.equals re-checks canEqual and compares filterBean, returning false on a mismatch
        // before the metric is looked at.
        if (!super.equals(o)) return false;
        final Object this$metric = this.getMetric();
        final Object other$metric = other.getMetric();
        // Metric equality is whatever the concrete Item's equals does.
        if (this$metric == null ? other$metric != null : !this$metric.equals(other$metric)) return false;
        final Object this$calculateMetric = this.getCalculateMetric();
        final Object other$calculateMetric = other.getCalculateMetric();
        if (this$calculateMetric == null ? other$calculateMetric != null : !this$calculateMetric.equals(other$calculateMetric))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof GroupByFilter;
    }

    public int hashCode() {
        final int PRIME = 59;
        int result = super.hashCode();
        final Object $metric = this.getMetric();
        result = result * PRIME + ($metric == null ? 43 : $metric.hashCode());
        final Object $calculateMetric = this.getCalculateMetric();
        // With every field null the hash is 102 from AbstractFilter, then 102*59+43 = 6061, then
        // 6061*59+43 = 357642.
        result = result * PRIME + ($calculateMetric == null ? 43 : $calculateMetric.hashCode());
        return result;
    }

    public String toString() {
        return "GroupByFilter(metric=" + this.getMetric() + ", calculateMetric=" + this.getCalculateMetric() + ")";
    }
}
