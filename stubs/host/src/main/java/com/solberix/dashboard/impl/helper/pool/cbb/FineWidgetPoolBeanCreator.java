package com.solberix.dashboard.impl.helper.pool.cbb;

import com.solberix.common.api.cell.user.authority.UserAuthority;

import javax.servlet.http.HttpServletRequest;

/**
 * Host stand-in: the BI platform's FineWidgetPoolBeanCreator, with only the members the plug-in calls.
 */
public class FineWidgetPoolBeanCreator {

    /**
     * The pool request of the user, not bound to a report.
     */
    public static FineWidgetPoolBean create(HttpServletRequest request, UserAuthority userAuthority) {
        FineWidgetPoolBean bean = new FineWidgetPoolBean();
        bean.setUserId(userAuthority == null ? null : userAuthority.getUserId());
        return bean;
    }

    /**
     * The pool request of the user for one report.
     */
    public static FineWidgetPoolBean createReportWidget(HttpServletRequest request, String reportId, UserAuthority userAuthority) {
        FineWidgetPoolBean bean = create(request, userAuthority);
        bean.setReportId(reportId);
        return bean;
    }
}
