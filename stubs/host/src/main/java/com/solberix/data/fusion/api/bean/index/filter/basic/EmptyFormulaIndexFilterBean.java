package com.solberix.data.fusion.api.bean.index.filter.basic;

/**
 * Host stand-in: the BI platform's EmptyFormulaIndexFilterBean, with only the members the plug-in calls.
 */
public class EmptyFormulaIndexFilterBean {
}
