/*
 * A count metric that records which dimension is being counted, on top of the inherited Metric
 * state. Its name falls back to a fixed label. clone adds the dimension to the copy that
 * Metric.clone makes, while equals and hashCode look only at the dimension.
 */
package com.solberix.plugin.ai.base.model.bi.widget;

import com.solberix.plugin.ai.base.model.Model;
import com.fr.stable.StringUtils;

@Model("Count")
public class CountMetric extends Metric {
    /**
     * 计算得是什么维度
     */
    private String dimension;

    public CountMetric() {
    }

    @Override
    public String getName() {
        // Whenever StringUtils.isEmpty reports the inherited name as empty, callers get the fixed
        // label 记录数 (record count) instead of the stored value.
        if (StringUtils.isEmpty(name)) {
            return "记录数";
        } else {
            return name;
        }
    }

    @Override
    public CountMetric clone() {
        CountMetric countMetric = (CountMetric) super.clone();
        // The dimension is set again after super.clone so the copy has it; the String itself is
        // shared, not copied.
        countMetric.setDimension(dimension);
        return countMetric;
    }


    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof CountMetric)) return false;
        final CountMetric other = (CountMetric) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$dimension = this.getDimension();
        final Object other$dimension = other.getDimension();
        // Only dimension is compared, so two counts with the same dimension but different
        // inherited names are equal.
        if (this$dimension == null ? other$dimension != null : !this$dimension.equals(other$dimension)) return false;
        return true;
    }

    @Override
    protected boolean canEqual(final Object other) {
        return other instanceof CountMetric;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $dimension = this.getDimension();
        // With a null dimension the hash is 1*59+43 = 102; using only dimension keeps it
        // consistent with equals.
        result = result * PRIME + ($dimension == null ? 43 : $dimension.hashCode());
        return result;
    }

    public String getDimension() {
        return this.dimension;
    }

    public void setDimension(final String dimension) {
        this.dimension = dimension;
    }

    public String toString() {
        return "CountMetric(dimension=" + this.getDimension() + ")";
    }

}
