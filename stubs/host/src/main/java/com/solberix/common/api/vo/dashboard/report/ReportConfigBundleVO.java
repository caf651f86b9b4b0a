package com.solberix.common.api.vo.dashboard.report;

import com.solberix.dashboard.api.bean.report.ReportBean;
/**
 * Host stand-in: the BI platform's ReportConfigBundleVO, with only the members the plug-in calls.
 */
public class ReportConfigBundleVO {
    private final ReportBean config;

    public ReportConfigBundleVO(ReportBean config) {
        this.config = config;
    }

    public ReportBean getConfig() {
        return config;
    }
}
