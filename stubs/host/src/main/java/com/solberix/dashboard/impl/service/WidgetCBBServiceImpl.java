package com.solberix.dashboard.impl.service;

import com.solberix.dashboard.api.FineReportEntryType;
import com.solberix.dashboard.api.bean.report.ReportBean;
import com.solberix.dashboard.api.bean.report.widget.FineWidgetPool;
import com.solberix.dashboard.api.service.WidgetCBBService;
import com.solberix.dashboard.impl.helper.pool.cbb.FineWidgetPoolBean;
import com.solberix.dashboard.impl.service.report.access.DashboardOpenParamUtils;
import com.solberix.utils.JacksonUtils;

/**
 * Host stand-in: the BI platform's WidgetCBBServiceImpl, with only the members the plug-in calls.
 */
public class WidgetCBBServiceImpl implements WidgetCBBService {

    @Override
    public FineWidgetPool getReportWidgetConfPool(FineWidgetPoolBean bean) {
        ReportBean reportBean = DashboardOpenParamUtils.getFullReportConfig(bean.getReportId(), FineReportEntryType.VIEW).getConfig();
        FineWidgetPool.CustomPool customPool = new FineWidgetPool.CustomPool();
        customPool.setReportConf(JacksonUtils.toJsonWithoutException(reportBean));
        FineWidgetPool pool = new FineWidgetPool();
        pool.setCustomPool(customPool);
        return pool;
    }

    @Override
    public FineWidgetPool getWidgetEnvPool(FineWidgetPoolBean bean) {
        FineWidgetPool pool = new FineWidgetPool();
        pool.setCustomPool(new FineWidgetPool.CustomPool());
        return pool;
    }
}
