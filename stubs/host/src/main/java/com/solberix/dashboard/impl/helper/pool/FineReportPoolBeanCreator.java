package com.solberix.dashboard.impl.helper.pool;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.dashboard.api.FineReportEntryType;
import com.solberix.dashboard.api.bean.report.ReportBean;

/**
 * Host stand-in: the BI platform's FineReportPoolBeanCreator, with only the members the plug-in calls.
 */
public class FineReportPoolBeanCreator {

    /**
     * The pool description for the user viewing the report.
     */
    public static FineReportPoolBean create(ReportBean reportBean, UserAuthority userAuthority, FineReportEntryType entryType) {
        FineReportPoolBean bean = new FineReportPoolBean();
        bean.setUser(userAuthority);
        bean.setCurrentUser(userAuthority);
        return bean;
    }
}
