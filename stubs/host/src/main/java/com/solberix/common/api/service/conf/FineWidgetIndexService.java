package com.solberix.common.api.service.conf;

import com.solberix.burger.api.request.configuration.pack.ResourceNameUpdateRequestBean;
import com.solberix.burger.api.response.configuration.report.WidgetIndexBean;
import com.solberix.dashboard.api.request.widget.WidgetAddRequestBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;

/**
 * Host stand-in: the BI platform's FineWidgetIndexService, with only the members the plug-in calls.
 */
public interface FineWidgetIndexService {
    WidgetIndexBean addWidgetInSubjectEdit(WidgetAddRequestBean requestBean, UserAuthority userAuthority);

    boolean renameWidgetInSubjectEdit(String widgetId, ResourceNameUpdateRequestBean requestBean, UserAuthority userAuthority);
}
