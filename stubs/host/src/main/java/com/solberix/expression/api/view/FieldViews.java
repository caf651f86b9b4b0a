package com.solberix.expression.api.view;

import com.solberix.expression.api.function.AggregateFunction;

/**
 * Host stand-in: the BI platform's FieldViews, with only the members the plug-in calls. Builds formula
 * nodes over fields given by their formula parameter ids.
 */
public class FieldViews {

    public static FieldExpressionView field(String paramId) {
        return new FieldExpressionView(paramId);
    }

    /**
     * The aggregate of a field: {@code SUM($p0)}.
     */
    public static ExpressionView aggField(String paramId, AggregateFunction function) {
        return aggField(paramId, function, null);
    }

    /**
     * The aggregate of a field over the rows that meet the filter: {@code SUM($p0, <filter>)}.
     */
    public static ExpressionView aggField(String paramId, AggregateFunction function, FilterExpressionView filter) {
        FieldExpressionView field = field(paramId);
        return new ExpressionView() {
            @Override
            public String toExpression() {
                return function.name() + "(" + field.toExpression() + (filter == null ? "" : ", " + filter.toExpression()) + ")";
            }
        };
    }
}
