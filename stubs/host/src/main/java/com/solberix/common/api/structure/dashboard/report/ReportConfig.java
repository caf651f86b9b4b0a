package com.solberix.common.api.structure.dashboard.report;

import com.solberix.dashboard.api.bean.report.ReportBean;
/**
 * Host stand-in: the BI platform's ReportConfig, with only the members the plug-in calls.
 */
public class ReportConfig {
    private ReportBean config;

    public ReportBean getConfig() {
        return config;
    }

    public void setConfig(ReportBean config) {
        this.config = config;
    }
}
