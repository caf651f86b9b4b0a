package com.solberix.dashboard.impl.service.export.creator;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.impl.service.export.ExportParameter;
import com.solberix.dashboard.api.bean.report.FineReportPool;
import com.solberix.dashboard.api.bean.report.ReportBean;
import com.solberix.dashboard.impl.service.export.graphics.builder.ScheduleExportBean;

/**
 * Host stand-in: the BI platform's FineReportExportManager, with only the members the plug-in calls.
 */
public class FineReportExportManager {

    public ScheduleExportBean getScheduleExportBean(UserAuthority userAuthority, ExportParameter parameter, String subjectId,
                                                    ReportBean reportBean, FineReportPool reportPool) {
        return new ScheduleExportBean(parameter, reportBean);
    }
}
