package com.solberix.dashboard.api.bean.widget.field.value;

/**
 * Host stand-in: the BI platform's DesignFormulaFieldBean, with only the members the plug-in calls.
 */
public class DesignFormulaFieldBean {
}
