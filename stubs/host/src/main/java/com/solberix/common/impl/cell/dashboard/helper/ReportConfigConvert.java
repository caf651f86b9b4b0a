package com.solberix.common.impl.cell.dashboard.helper;

import com.solberix.common.api.vo.dashboard.report.ReportConfigBundleVO;
import com.solberix.common.api.structure.dashboard.report.ReportConfig;
/**
 * Host stand-in: the BI platform's ReportConfigConvert, with only the members the plug-in calls.
 */
public class ReportConfigConvert {
    /**
     * The report bean of a stored report configuration.
     */
    public static ReportConfigBundleVO toVO(ReportConfig reportConfig) {
        return new ReportConfigBundleVO(reportConfig == null ? null : reportConfig.getConfig());
    }
}
