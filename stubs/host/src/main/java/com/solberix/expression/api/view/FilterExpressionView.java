package com.solberix.expression.api.view;

/**
 * Host stand-in: the BI platform's FilterExpressionView, with only the members the plug-in calls. A
 * condition, kept as its formula text.
 */
public class FilterExpressionView extends ExpressionView {

    private final String condition;

    public FilterExpressionView(String condition) {
        this.condition = condition;
    }

    @Override
    public String toExpression() {
        return condition;
    }
}
