package com.solberix.dashboard.api.service;

import com.solberix.dashboard.api.bean.report.widget.FineWidgetPool;
import com.solberix.dashboard.impl.helper.pool.cbb.FineWidgetPoolBean;

/**
 * Host stand-in: the BI platform's WidgetCBBService, with only the members the plug-in calls.
 */
public interface WidgetCBBService {

    /**
     * The widget pool of the request's report, with the report's configuration.
     */
    FineWidgetPool getReportWidgetConfPool(FineWidgetPoolBean bean) throws Exception;

    /**
     * The widget pool of the user's environment, not bound to a report.
     */
    FineWidgetPool getWidgetEnvPool(FineWidgetPoolBean bean) throws Exception;
}
