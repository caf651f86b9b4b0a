package com.solberix.data.fusion.api.bean.index.filter.basic;

import com.solberix.data.fusion.api.bean.index.filter.IndexFilterBean;

/**
 * Host stand-in: the BI platform's EmptyFormulaIndexFilterBean, with only the members the plug-in calls.
 * The filter that keeps every row: it gives no condition.
 */
public class EmptyFormulaIndexFilterBean extends IndexFilterBean {
}
