package com.solberix.expression.impl.eo;

import com.solberix.expression.api.function.AggregateFunction;
import com.solberix.expression.api.view.ExpressionView;
import com.solberix.expression.api.view.FieldExpressionView;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: the BI platform's SemiAdditivityExpressionView, with only the members the plug-in calls.
 * A semi-additive measure: within each window (the partition fields), the value of the inner expression
 * at the row where the non-additive dimension takes its calculate function (MIN: first, MAX: last), then
 * aggregated across windows by the aggregate function. Text:
 * {@code SEMI_ADDITIVE(<expression>, <calculate>($dimension), <aggregate>, $window...)}.
 */
public class SemiAdditivityExpressionView extends ExpressionView {

    private final ExpressionView expression;
    private final List<ExpressionView> windowFields;
    private final FieldExpressionView nonAdditiveDimension;
    private final AggregateFunction calculateFunction;
    private final AggregateFunction aggregateFunction;

    public SemiAdditivityExpressionView(ExpressionView expression, List<ExpressionView> windowFields,
                                        FieldExpressionView nonAdditiveDimension, AggregateFunction calculateFunction,
                                        AggregateFunction aggregateFunction) {
        this.expression = expression;
        this.windowFields = windowFields == null ? new ArrayList<>() : windowFields;
        this.nonAdditiveDimension = nonAdditiveDimension;
        this.calculateFunction = calculateFunction;
        this.aggregateFunction = aggregateFunction;
    }

    @Override
    public String toExpression() {
        StringBuilder sb = new StringBuilder("SEMI_ADDITIVE(").append(expression.toExpression())
                .append(", ").append(calculateFunction.name()).append('(').append(nonAdditiveDimension.toExpression()).append(')')
                .append(", ").append(aggregateFunction.name());
        for (ExpressionView window : windowFields) {
            sb.append(", ").append(window.toExpression());
        }
        return sb.append(')').toString();
    }
}
