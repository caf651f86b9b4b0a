/*
 * Attributes a parent metric's change to the operands of its additive expression: each operand's
 * share is its own change, signed by whether it is added or subtracted, divided by the parent's
 * change. calculateSubMetric descends from a node into its children expression, flattens a binary
 * tree into signed operands through AttributionMetricAndOperator, then divides each operand's end
 * minus start by the parent node's end minus start from calculateParentGrowth. match tells whether
 * a whole expression tree uses only addition and subtraction.
 */
package com.solberix.plugin.conversation.attribution;

import com.solberix.plugin.conversation.bean.attribution.expression.AttributionBinaryVariable;
import com.solberix.plugin.conversation.bean.attribution.expression.AttributionNodeVariable;
import com.solberix.plugin.conversation.bean.attribution.expression.AttributionOperator;
import com.solberix.plugin.conversation.bean.attribution.expression.AttributionVariable;
import com.solberix.plugin.conversation.bean.attribution.expression.result.AttributionMetricResult;
import com.solberix.plugin.conversation.context.AutoBind;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 可加性指标指标分解归因计算器,计算方式是各个子指标的增加量除以父指标的增加量
 */
@AutoBind
public class AdditionalMetricAttributionCalculator implements DecompositionAttributionCalculator {

    /**
     * 计算子指标的增加量,计算方式是子指标的增加量除以父指标的增加量
     *
     * @param expression 表达式
     * @return 计算结果导致的子指标增加变量
     */
    @Override
    public List<AttributionMetricResult> calculateSubMetric(AttributionVariable expression) {
        // A null expression yields no results rather than an error.
        if (expression == null) {
            return Collections.emptyList();
        }

        if (expression instanceof AttributionBinaryVariable) {
            AttributionBinaryVariable binaryExpression = (AttributionBinaryVariable) expression;

            // 只支持加法和减法操作
            AttributionOperator operator = binaryExpression.getOperator();
            // Only the top operator is checked here; match checks every level of the tree.
            if (operator != AttributionOperator.ADDITION && operator != AttributionOperator.SUBTRACTION) {
                throw new IllegalArgumentException("Unsupported operator: " + operator);
            }

            // 拍平表达式，并将减号转换为加号，为后续的计算做准备
            List<AttributionMetricAndOperator> flattedMetricList = AttributionMetricAndOperator.flattenExpression(expression,
                    null,
                    AttributionOperator.ADDITION);

            // The binary's parent node supplies the start and end values whose difference divides
            // every operand's share.
            AttributionVariable parent = binaryExpression.getParent();
            if (parent == null) {
                throw new IllegalArgumentException("Parent variable cannot be null for AttributionBinaryVariable");
            }
            if (parent instanceof AttributionNodeVariable) {
                AttributionNodeVariable parentNode = (AttributionNodeVariable) parent;
                // One result per flattened operand, in left-to-right order; an operand that is a
                // node with its own children counts as a single metric and is not expanded.
                return flattedMetricList
                        .stream()
                        .map(attributionMetricOperator -> calculateAttributionMetric(attributionMetricOperator,
                                parentNode.getStartValue(),
                                parentNode.getEndValue()))
                        .collect(Collectors.toList());
            } else {
                throw new RuntimeException("Unsupported calculation for parent type: " + parent.getClass());
            }
        } else if (expression instanceof AttributionNodeVariable) {
            AttributionVariable children = expression.getChildren();
            if (children == null) {
                // A node with no children is a leaf metric, so it gets one result with a null
                // share.
                return Collections.singletonList(new AttributionMetricResult(((AttributionNodeVariable) expression).getMetricId(), null));
            } else {
                // A node with children is handled by recursing into its children expression.
                return calculateSubMetric(children);
            }
        } else {
            throw new IllegalArgumentException("Unsupported expression type: " + expression.getClass());
        }
    }

    @Override
    public Double calculateParentGrowth(Double startValue, Double endValue) {
        // Both values must be non-null, since they are unboxed. Equal values give 0, for which the
        // caller gives null shares.
        return endValue - startValue;
    }

    @Override
    public boolean match(AttributionVariable attributionVariable) {
        // A binary matches only if its operator is addition or subtraction and both operands
        // match, recursively.
        if (attributionVariable instanceof AttributionBinaryVariable) {
            AttributionBinaryVariable binaryExpression = (AttributionBinaryVariable) attributionVariable;
            if (!isSupportedOperator(binaryExpression.getOperator())) {
                return false;
            } else {
                return match(binaryExpression.getLeft()) && match(binaryExpression.getRight());
            }
        } else if (attributionVariable instanceof AttributionNodeVariable) {
            return match(attributionVariable.getChildren());
        } else {
            // Null and any other type fall through to true, so a node without children matches.
            return true;
        }
    }

    private static boolean isSupportedOperator(AttributionOperator operator) {
        return operator == AttributionOperator.ADDITION || operator == AttributionOperator.SUBTRACTION;
    }

    private AttributionMetricResult calculateAttributionMetric(AttributionMetricAndOperator attributionMetricOperator, Double startValue, Double endValue) {
        Double subMetricStartValue = attributionMetricOperator.getMetric().getStartValue();
        Double subMetricEndValue = attributionMetricOperator.getMetric().getEndValue();

        // A sub-metric missing either endpoint, or a parent that did not change (its growth is zero,
        // so every share would be infinite or NaN), gets a null share instead of a number.
        if (subMetricStartValue == null || subMetricEndValue == null || calculateParentGrowth(startValue, endValue) == 0) {
            return new AttributionMetricResult(attributionMetricOperator.getMetric().getMetricId(), null);
        }

        // Example: a parent going from 100 to 150 has growth 50; an added operand going from 40 to
        // 70 gets 30 / 50 = 0.6.
        if (attributionMetricOperator.getOperator() == AttributionOperator.ADDITION) {
            return new AttributionMetricResult(attributionMetricOperator.getMetric().getMetricId(),
                    (subMetricEndValue - subMetricStartValue) / calculateParentGrowth(startValue, endValue));
        } else if (attributionMetricOperator.getOperator() == AttributionOperator.SUBTRACTION) {
            return new AttributionMetricResult(attributionMetricOperator.getMetric().getMetricId(),
                    -(subMetricEndValue - subMetricStartValue) / calculateParentGrowth(startValue, endValue));
        } else {
            // Reached for a null operator or any operator other than these two.
            throw new IllegalArgumentException("Unsupported operator: " + attributionMetricOperator.getOperator());
        }
    }
}
