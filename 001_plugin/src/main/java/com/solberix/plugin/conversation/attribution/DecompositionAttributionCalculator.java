/*
 * Contract for attribution calculators that split a parent metric's change among the metrics of
 * its expression.
 */
package com.solberix.plugin.conversation.attribution;

import com.solberix.plugin.conversation.bean.attribution.expression.AttributionVariable;
import com.solberix.plugin.conversation.bean.attribution.expression.result.AttributionMetricResult;

import java.util.List;

/**
 * 指标分解归因计算器,计算子指标之间的表达式关系，并返回子指标的增加量
 */
public interface DecompositionAttributionCalculator {

    /**
     * 计算子指标的增加量
     *
     * @param expression 表达式
     * @return 计算结果导致的子指标增加变量
     */
    List<AttributionMetricResult> calculateSubMetric(AttributionVariable expression);

    /**
     * Parent's change between the two values, used as the divisor for each share.
     */
    Double calculateParentGrowth(Double startValue, Double endValue);

    /**
     * Whether this calculator can handle the given expression.
     */
    boolean match(AttributionVariable attributionVariable);
}
