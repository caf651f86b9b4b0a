package com.solberix.burger.api.bean.configuration.update.setting;

/**
 * Host stand-in: the BI platform's TableUpdateStatusResultBean, with only the members the plug-in calls.
 */
public class TableUpdateStatusResultBean {
}
