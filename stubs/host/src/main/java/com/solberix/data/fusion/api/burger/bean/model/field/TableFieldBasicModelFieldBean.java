package com.solberix.data.fusion.api.burger.bean.model.field;

/**
 * Host stand-in: the BI platform's TableFieldBasicModelFieldBean, with only the members the plug-in calls.
 */
public class TableFieldBasicModelFieldBean {
}
