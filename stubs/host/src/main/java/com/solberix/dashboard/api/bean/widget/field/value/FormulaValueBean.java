package com.solberix.dashboard.api.bean.widget.field.value;

/**
 * Host stand-in: the BI platform's FormulaValueBean, with only the members the plug-in calls.
 */
public class FormulaValueBean {
}
