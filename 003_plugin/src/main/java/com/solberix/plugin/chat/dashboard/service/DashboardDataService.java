/*
 * Declares the dashboard data operations the chat plugin relies on: report widget pools with or
 * without filter conditions, a summary of a report's chart and filter widgets, and one chart's
 * preview data as a string.
 */
package com.solberix.plugin.chat.dashboard.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.dashboard.api.bean.report.widget.FineWidgetPool;
import com.solberix.plugin.chat.dashboard.dto.report.ReportDashboardInfoDTO;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface DashboardDataService {

    FineWidgetPool getFineWidgetPoolWithCondition(String reportId, Map<String, String> conditions, HttpServletRequest request, UserAuthority userAuthority);

    FineWidgetPool getFineWidgetBasicPool(HttpServletRequest request, UserAuthority userAuthority);

    /**
     * FineDashboardDataService returns null here when the report config has no widget map.
     */
    ReportDashboardInfoDTO getReportDashboardInfo(String reportId, UserAuthority userAuthority);

    /**
     * 获取指定图表数据
     */
    String getDashboardWidgetPreviewData(String reportId, String widgetId, String widgetName, Map<String, Object> conditions, UserAuthority userAuthority);
}
