package com.fr.decision.solberix.bean;

/**
 * Host stand-in: the BI platform's BiReportBean, with only the members the plug-in calls.
 */
public class BiReportBean {
}
