package com.solberix.dashboard.api.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.dashboard.api.bean.report.ReportBean;
import com.solberix.dashboard.api.bean.widget.RelationInfoResponseBean;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.request.widget.RelationInfoRequestBean;

/**
 * Host stand-in: the BI platform's FineDashBoardService, with only the members the plug-in calls.
 */
public interface FineDashBoardService {
    WidgetBean getWidgetById(String widgetId);

    void saveReport(ReportBean reportBean, UserAuthority userAuthority);

    RelationInfoResponseBean getRelationInfo(RelationInfoRequestBean requestBean, UserAuthority userAuthority);
}
