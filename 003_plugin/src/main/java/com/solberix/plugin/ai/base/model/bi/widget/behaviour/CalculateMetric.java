/*
 * Configures how a metric is computed and shown during analysis: an optional no-code compute type,
 * the aggregation, a repeat option, a number format and whether and how a summary is shown. Every
 * setting except swiftCompute and aggregateType starts with a default. It holds values only, and
 * equals, hashCode and toString all cover the same five fields.
 */
package com.solberix.plugin.ai.base.model.bi.widget.behaviour;

import com.solberix.plugin.ai.base.model.Model;
import com.solberix.plugin.ai.base.model.bi.widget.base.AggregateType;
import com.solberix.plugin.ai.base.model.bi.widget.base.SummationType;
import com.solberix.plugin.ai.base.model.bi.widget.base.SwiftComputeType;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.MetricDataFormat;

import org.jetbrains.annotations.Nullable;

@Model("CalculateMetric")
public class CalculateMetric implements AnalysisBehaviour {
    /**
     * 无代码计算类型
     */
    @Nullable
    private SwiftComputeType swiftCompute;

    /**
     * 聚合类型
     */
    private AggregateType aggregateType;

    /**
     * 计算选项
     */
    private CalculationOption calculationOption = CalculationOption.DEFAULT;

    /**
     * 数值格式
     */
    private MetricDataFormat metricDataFormat = MetricDataFormat.getAuto();
    /**
     * 是否显示求和
     */
    private SummationType summationType = SummationType.HIDE;

    public CalculateMetric() {
    }

    @Nullable
    public SwiftComputeType getSwiftCompute() {
        return this.swiftCompute;
    }

    /**
     * Unlike calculationOption, metricDataFormat and summationType, this setting has no default,
     * so it stays null until set. AggregateType.parseAggregateType never returns null, so it is
     * one way to fill it; passing a null value on to AggregateType.getAggregateDesc throws
     * NullPointerException.
     */
    public AggregateType getAggregateType() {
        return this.aggregateType;
    }

    /**
     * Returns DEFAULT until setCalculationOption is called.
     */
    public CalculationOption getCalculationOption() {
        return this.calculationOption;
    }

    /**
     * Starts as the object from MetricDataFormat.getAuto(), taken once when the instance is built.
     */
    public MetricDataFormat getMetricDataFormat() {
        return this.metricDataFormat;
    }

    /**
     * Starts as HIDE, not NONE or AUTO.
     */
    public SummationType getSummationType() {
        return this.summationType;
    }

    public void setSwiftCompute(@Nullable final SwiftComputeType swiftCompute) {
        this.swiftCompute = swiftCompute;
    }

    public void setAggregateType(final AggregateType aggregateType) {
        this.aggregateType = aggregateType;
    }

    /**
     * These setters accept null without checks, even for settings that start with a default;
     * equals and hashCode treat null as an ordinary value.
     */
    public void setCalculationOption(final CalculationOption calculationOption) {
        this.calculationOption = calculationOption;
    }

    public void setMetricDataFormat(final MetricDataFormat metricDataFormat) {
        this.metricDataFormat = metricDataFormat;
    }

    public void setSummationType(final SummationType summationType) {
        this.summationType = summationType;
    }

    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof CalculateMetric)) return false;
        final CalculateMetric other = (CalculateMetric) o;
        // Fields are compared in declaration order, and the first mismatch returns false.
        // GroupByFilter relies on this method when comparing its calculateMetric.
        if (!other.canEqual((Object) this)) return false;
        final Object this$swiftCompute = this.getSwiftCompute();
        final Object other$swiftCompute = other.getSwiftCompute();
        if (this$swiftCompute == null ? other$swiftCompute != null : !this$swiftCompute.equals(other$swiftCompute))
            return false;
        final Object this$aggregateType = this.getAggregateType();
        final Object other$aggregateType = other.getAggregateType();
        if (this$aggregateType == null ? other$aggregateType != null : !this$aggregateType.equals(other$aggregateType))
            return false;
        final Object this$calculationOption = this.getCalculationOption();
        final Object other$calculationOption = other.getCalculationOption();
        if (this$calculationOption == null ? other$calculationOption != null : !this$calculationOption.equals(other$calculationOption))
            return false;
        final Object this$metricDataFormat = this.getMetricDataFormat();
        final Object other$metricDataFormat = other.getMetricDataFormat();
        // Every other field starts identical, so whether two fresh instances are equal rests on
        // MetricDataFormat.equals for the two getAuto results.
        if (this$metricDataFormat == null ? other$metricDataFormat != null : !this$metricDataFormat.equals(other$metricDataFormat))
            return false;
        final Object this$summationType = this.getSummationType();
        final Object other$summationType = other.getSummationType();
        if (this$summationType == null ? other$summationType != null : !this$summationType.equals(other$summationType))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof CalculateMetric;
    }

    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $swiftCompute = this.getSwiftCompute();
        result = result * PRIME + ($swiftCompute == null ? 43 : $swiftCompute.hashCode());
        final Object $aggregateType = this.getAggregateType();
        result = result * PRIME + ($aggregateType == null ? 43 : $aggregateType.hashCode());
        final Object $calculationOption = this.getCalculationOption();
        result = result * PRIME + ($calculationOption == null ? 43 : $calculationOption.hashCode());
        final Object $metricDataFormat = this.getMetricDataFormat();
        result = result * PRIME + ($metricDataFormat == null ? 43 : $metricDataFormat.hashCode());
        final Object $summationType = this.getSummationType();
        result = result * PRIME + ($summationType == null ? 43 : $summationType.hashCode());
        // Each field multiplies the running hash by 59 and adds its own hash, or 43 for null. The
        // enum fields hash by identity, so the number differs between runs even for equal
        // settings.
        return result;
    }

    /**
     * The text lists all five fields in the same order equals checks them.
     */
    public String toString() {
        return "CalculateMetric(swiftCompute=" + this.getSwiftCompute() + ", aggregateType=" + this.getAggregateType() + ", calculationOption=" + this.getCalculationOption() + ", metricDataFormat=" + this.getMetricDataFormat() + ", summationType=" + this.getSummationType() + ")";
    }
}
