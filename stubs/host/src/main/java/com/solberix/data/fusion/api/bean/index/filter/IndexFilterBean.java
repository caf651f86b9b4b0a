package com.solberix.data.fusion.api.bean.index.filter;

/**
 * Host stand-in: the BI platform's IndexFilterBean, with only the members the plug-in calls.
 */
public class IndexFilterBean {
}
