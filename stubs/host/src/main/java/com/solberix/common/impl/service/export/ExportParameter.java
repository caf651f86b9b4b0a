package com.solberix.common.impl.service.export;

/**
 * Host stand-in: the BI platform's ExportParameter, with only the members the plug-in calls.
 */
public class ExportParameter {
}
