package com.solberix.expression.api.view;

/**
 * Host stand-in: the BI platform's ExpressionView, with only the members the plug-in calls. A node of a
 * formula; a formula parameter appears in the text as {@code $id}.
 */
public abstract class ExpressionView {

    /**
     * The formula text of this node.
     */
    public abstract String toExpression();

    @Override
    public String toString() {
        return toExpression();
    }
}
