package com.solberix.common.api.service.conf;

import com.solberix.burger.api.request.configuration.pack.ResourceNameUpdateRequestBean;
import com.solberix.burger.api.response.configuration.report.ReportIndexBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.dashboard.api.request.report.ReportAddRequestBean;

/**
 * Host stand-in: the BI platform's FineReportIndexService, with only the members the plug-in calls.
 */
public interface FineReportIndexService {
    boolean renameReportInSubject(String reportId, ResourceNameUpdateRequestBean requestBean, UserAuthority userAuthority);

    ReportIndexBean addReportInSubjectEdit(ReportAddRequestBean requestBean, UserAuthority userAuthority);
}
