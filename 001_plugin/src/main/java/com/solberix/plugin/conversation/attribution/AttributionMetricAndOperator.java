/*
 * Holds one operand of a flattened attribution expression together with the sign it carries, and
 * builds such lists from a binary expression tree by walking it left to right and pushing each
 * subtraction's sign down to the operands it governs.
 */
package com.solberix.plugin.conversation.attribution;

import com.solberix.plugin.conversation.bean.attribution.expression.AttributionBinaryVariable;
import com.solberix.plugin.conversation.bean.attribution.expression.AttributionNodeVariable;
import com.solberix.plugin.conversation.bean.attribution.expression.AttributionOperator;
import com.solberix.plugin.conversation.bean.attribution.expression.AttributionVariable;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.jetbrains.annotations.Nullable;

/**
 * 拍平的指标与运算符相对应的存储结构
 */
@Data
@AllArgsConstructor
public class AttributionMetricAndOperator {

    /**
     * Sign this metric carries in the flattened sum. It is the sign of the enclosing subexpression,
     * combined with the parent binary's operator for a right operand.
     */
    private final AttributionOperator operator;

    private final AttributionNodeVariable metric;

    /**
     * 将表达式拍平成指标与运算符相对应的列表,减号转换为加号
     *
     * @param expression 表达式
     */
    public static List<AttributionMetricAndOperator> flattenExpression(@Nullable AttributionVariable expression, @Nullable AttributionOperator expressionOperator, AttributionOperator defaultOperator) {
        // A null subtree contributes no operands.
        if (expression == null) {
            return Collections.emptyList();
        }
        if (expression instanceof AttributionBinaryVariable) {
            AttributionBinaryVariable binaryExpression = (AttributionBinaryVariable) expression;
            // The left operand always inherits the current sign; a null incoming sign at the top
            // means the default.
            AttributionOperator sign = expressionOperator == null ? defaultOperator : expressionOperator;
            // Under the default sign the right operand takes the binary's own operator; under any
            // other sign, an addition keeps that sign and any other operator flips back to the
            // default. Example with default ADDITION: a - (b - c) gives a +, b -, c +.
            AttributionOperator rightSign = Objects.equals(sign, defaultOperator) ? binaryExpression.getOperator()
                    : (Objects.equals(binaryExpression.getOperator(), defaultOperator) ? sign : defaultOperator);
            return Stream.concat(flattenExpression(binaryExpression.getLeft(), sign, defaultOperator).stream(),
                            flattenExpression(binaryExpression.getRight(), rightSign, defaultOperator).stream())
                    .collect(Collectors.toList());
        } else if (expression instanceof AttributionNodeVariable) {
            // Nodes are leaves here even if they have children; a node passed directly at the top
            // gets the incoming operator, which may be null.
            return Collections.singletonList(new AttributionMetricAndOperator(expressionOperator,
                    (AttributionNodeVariable) expression));
        } else {
            throw new IllegalArgumentException("Unsupported expression type: " + expression.getClass());
        }
    }
}
