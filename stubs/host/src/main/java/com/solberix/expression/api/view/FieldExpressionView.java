package com.solberix.expression.api.view;

/**
 * Host stand-in: the BI platform's FieldExpressionView, with only the members the plug-in calls. A field
 * given by its formula parameter id.
 */
public class FieldExpressionView extends ExpressionView {

    private final String paramId;

    public FieldExpressionView(String paramId) {
        this.paramId = paramId;
    }

    public String getParamId() {
        return paramId;
    }

    @Override
    public String toExpression() {
        return "$" + paramId;
    }
}
