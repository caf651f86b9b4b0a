package com.solberix.dashboard.api.service;

import com.solberix.burger.api.bean.configuration.formula.FormulaValidationBean;
import com.solberix.dashboard.api.bean.widget.field.value.DesignFormulaExpressionBean;

/**
 * Host stand-in: the BI platform's FineWidgetExecutorService, with only the members the plug-in calls.
 */
public interface FineWidgetExecutorService {
    FormulaValidationBean validateExpression(DesignFormulaExpressionBean expressionBean);
}
