package com.solberix.dashboard.impl.helper;

import com.solberix.dashboard.api.bean.report.ReportBean;

import java.util.Optional;

/**
 * Host stand-in: the BI platform's ReportBeanUtils, with only the members the plug-in calls.
 */
public class ReportBeanUtils {

    /**
     * The dashboard (report) with the id: one saved (host.SavedResources) or the sample data set's
     * dashboard (host.SampleDashboard); for any other id the result is empty.
     */
    public static Optional<ReportBean> getReportBean(String reportId) {
        return host.SavedResources.INSTANCE.report(reportId);
    }
}
