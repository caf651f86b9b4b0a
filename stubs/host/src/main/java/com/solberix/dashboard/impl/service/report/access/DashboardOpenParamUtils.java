package com.solberix.dashboard.impl.service.report.access;

import com.solberix.common.api.bo.CommonConfBOManager;
import com.solberix.common.api.bo.dashboard.ReportBO;
import com.solberix.common.api.vo.dashboard.report.ReportConfigBundleVO;
import com.solberix.common.impl.cell.dashboard.helper.ReportConfigConvert;
import com.solberix.dashboard.api.FineReportEntryType;

/**
 * Host stand-in: the BI platform's DashboardOpenParamUtils, with only the members the plug-in calls.
 */
public class DashboardOpenParamUtils {

    /**
     * The full configuration of the report opened as the given entry type.
     *
     * @throws IllegalArgumentException when the platform holds no report of that id
     */
    public static ReportConfigBundleVO getFullReportConfig(String reportId, FineReportEntryType entryType) {
        return CommonConfBOManager.getBundle().reports().reportFromId(reportId)
                .map(ReportBO::getConfig)
                .map(ReportConfigConvert::toVO)
                .orElseThrow(() -> new IllegalArgumentException("report not found: " + reportId));
    }
}
