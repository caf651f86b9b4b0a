package com.solberix.data.fusion.api.burger.bean.semantic.cafield;

/**
 * Host stand-in: the BI platform's DCSemanticCalculateFieldDetailBean, with only the members the plug-in calls.
 */
public class DCSemanticCalculateFieldDetailBean {
}
