/*
 * Splits the change of a metric defined as a product or quotient of other metrics into log-based
 * shares, one per factor. match walks the expression tree and accepts it only if every binary
 * operator is multiply or divide and at most one divide appears. calculateSubMetric then descends
 * through node wrappers to the binary expression and flattens it. It divides each factor's log
 * change by the log change of the node that owns the expression, which calculateParentGrowth
 * supplies.
 */
package com.solberix.plugin.conversation.attribution;

import com.solberix.plugin.conversation.bean.attribution.expression.AttributionBinaryVariable;
import com.solberix.plugin.conversation.bean.attribution.expression.AttributionNodeVariable;
import com.solberix.plugin.conversation.bean.attribution.expression.AttributionOperator;
import com.solberix.plugin.conversation.bean.attribution.expression.AttributionVariable;
import com.solberix.plugin.conversation.bean.attribution.expression.result.AttributionMetricResult;
import com.solberix.plugin.conversation.context.AutoBind;
import lombok.Data;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@AutoBind
public class LMDIMetricAttributionCalculator implements DecompositionAttributionCalculator {
    /**
     * 计算指标的归因
     * @param expression 指标表达式
     * @return 归因结果
     */
    @Override
    public List<AttributionMetricResult> calculateSubMetric(AttributionVariable expression) {
        if(expression == null){
            return Collections.emptyList();
        }
        if (expression instanceof AttributionBinaryVariable) {
            AttributionBinaryVariable binaryExpression = (AttributionBinaryVariable) expression;
            AttributionOperator operator = binaryExpression.getOperator();

            if (operator == AttributionOperator.MULTIPLY || operator == AttributionOperator.DIVIDE) {
                // The product or quotient tree is flattened into entries that each carry a leaf
                // metric and an operator, and each entry becomes one result in the order the
                // flattening returns them.
                List<AttributionMetricAndOperator> flattedMetricList = AttributionMetricAndOperator.flattenExpression(expression, null, AttributionOperator.MULTIPLY);
                AttributionVariable parent = binaryExpression.getParent();
                // The totals come from the parent node, so a binary expression reached without an
                // owning node is rejected.
                if (parent == null) {
                    throw new IllegalArgumentException("Parent variable cannot be null for AttributionBinaryVariable");
                }

                if (parent instanceof AttributionNodeVariable) {
                    AttributionNodeVariable parentNode = (AttributionNodeVariable) parent;
                    return flattedMetricList.stream()
                            .map(attributionMetricOperator -> calculateAttributionMetric(attributionMetricOperator, parentNode.getStartValue(), parentNode.getEndValue()))
                            .collect(Collectors.toList());
                } else {
                    throw new RuntimeException("Unsupported calculation for parent type: " + parent.getClass());
                }
            } else {
                throw new IllegalArgumentException("Unsupported operator: " + operator);
            }
        } else if (expression instanceof AttributionNodeVariable) {
            // A node's children hold its formula, which is handled by recursing; a node without
            // children is its own single factor and gets a null attribution.
            AttributionVariable children = expression.getChildren();
            if(children == null){
                return Collections.singletonList(new AttributionMetricResult(((AttributionNodeVariable)expression).getMetricId(),null));
            }
            return calculateSubMetric(children);
        } else {
            throw new IllegalArgumentException("Unsupported expression type: " + expression.getClass());
        }
    }

    @Override
    public Double calculateParentGrowth(Double startValue, Double endValue) {
        // Log growth of the parent, the shared denominator for every share: 100 to 200 gives ln 2
        // ≈ 0.693. Both values are unboxed, so they must be non-null, and a zero start gives an
        // infinite or NaN result.
        return Math.log(endValue / startValue);
    }

    @Override
    public boolean match(AttributionVariable variable) {
        // A binary tree is accepted when every operator in it is multiply or divide and it holds
        // at most one divide: a*b/c passes, while a/(b/c) counts two divides and is rejected.
        if (variable instanceof AttributionBinaryVariable){
            MatchResult matchResult = new MatchResult();
            matchResult.setDivideCount(0);
            matchBinaryExpression(variable, matchResult);
            return !matchResult.isUnsupportedOperator() && matchResult.getDivideCount() < 2;
        }

        if (variable instanceof AttributionNodeVariable){
            return match(variable.getChildren());
        }
        return true;
    }

    /**
     * Walks the whole tree depth first, updating the shared MatchResult; an unsupported operator
     * only sets the flag without stopping the walk, and non-binary leaves end the recursion.
     */
    private static void matchBinaryExpression(AttributionVariable expression, MatchResult matchResult) {
        if (expression instanceof AttributionBinaryVariable) {
            AttributionBinaryVariable binaryExpression = (AttributionBinaryVariable) expression;
            AttributionOperator operator = binaryExpression.getOperator();
            if (operator == AttributionOperator.MULTIPLY || operator == AttributionOperator.DIVIDE) {
                if (operator == AttributionOperator.DIVIDE) {
                    matchResult.setDivideCount(matchResult.getDivideCount() + 1);
                }
            } else {
                matchResult.setUnsupportedOperator(true);
            }

            matchBinaryExpression(binaryExpression.getLeft(), matchResult);
            matchBinaryExpression(binaryExpression.getRight(), matchResult);
        }
    }

    private AttributionMetricResult calculateAttributionMetric(AttributionMetricAndOperator attributionMetricOperator, Double totalStartValue, Double totalEndValue) {
        Double startValue = attributionMetricOperator.getMetric().getStartValue();
        Double endValue = attributionMetricOperator.getMetric().getEndValue();
        // A factor with a missing value, or a parent that did not change (its log growth is zero,
        // so every share would be infinite or NaN), gets a null attribution instead of stopping the
        // whole list.
        if(startValue == null || endValue == null || calculateParentGrowth(totalStartValue, totalEndValue) == 0){
            return new AttributionMetricResult(attributionMetricOperator.getMetric().getMetricId(), null);
        }
        if (attributionMetricOperator.getOperator() == AttributionOperator.MULTIPLY) {
            // A multiplied factor gets ln(end/start) over the parent's log growth: with the parent
            // going from 100 to 200 and a factor from 2 to 4, the share is ln 2 / ln 2 = 1.0, and
            // a factor unchanged at 50 gets 0.
            double attribution = Math.log(endValue / startValue) / calculateParentGrowth(totalStartValue, totalEndValue);
            return new AttributionMetricResult(attributionMetricOperator.getMetric().getMetricId(), attribution);
        } else if (attributionMetricOperator.getOperator() == AttributionOperator.DIVIDE) {
            // A divisor enters with the opposite sign because its growth lowers the parent: a
            // denominator going from 5 to 10 under the same parent gets -1.0.
            double attribution = -Math.log(endValue / startValue) / calculateParentGrowth(totalStartValue, totalEndValue);
            return new AttributionMetricResult(attributionMetricOperator.getMetric().getMetricId(), attribution);
        } else {
            throw new IllegalArgumentException("Unsupported operator: " + attributionMetricOperator.getOperator());
        }
    }

    @Data
    private static class MatchResult {
        private int divideCount;
        private boolean unsupportedOperator;
    }
}
