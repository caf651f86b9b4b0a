package com.solberix.dashboard.api.bean.report;

import java.util.Map;
/**
 * Host stand-in: the BI platform's ReportGlobalFilter, with only the members the plug-in calls.
 */
public class ReportGlobalFilter {
    private Map<String, String> parameter;

    public Map<String, String> getParameter() {
        return parameter;
    }

    public void setParameter(Map<String, String> parameter) {
        this.parameter = parameter;
    }
}
