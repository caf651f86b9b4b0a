package com.solberix.dashboard.impl.service.export.graphics.builder;

/**
 * Host stand-in: the BI platform's ScheduleExportBean, with only the members the plug-in calls.
 */
public class ScheduleExportBean {
}
