package com.solberix.dashboard.api.bean.widget.filter.number;

/**
 * Host stand-in: the BI platform's NumberTopNFilterBean, with only the members the plug-in calls.
 */
public class NumberTopNFilterBean extends AbstractNumberFilterBean<String> {
}
