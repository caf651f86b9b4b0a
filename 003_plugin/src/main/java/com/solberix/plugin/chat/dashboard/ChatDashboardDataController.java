/*
 * Provides the dashboard data endpoints: widget info for one dashboard, the widget base pool, a
 * custom widget pool narrowed by conditions, and preview data for a single widget. Every handler
 * runs inside the exception handler's lambda, where it first builds a UserAuthority from the
 * request and then calls DashboardDataService with it. As a result, a failure while building the
 * user is caught and labelled the same way as a service failure. The two private request classes
 * carry the JSON bodies of the POST endpoints.
 */
package com.solberix.plugin.chat.dashboard;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.chat.dashboard.service.DashboardDataService;
import com.solberix.plugin.conversation.annotation.ConversationVisitRefer;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.fr.decision.webservice.Response;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RequestParam;
import com.fr.third.springframework.web.bind.annotation.RestController;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

@RestController
@ConversationVisitRefer(refer = "plugin-bi-intelligent-qa")
@RequestMapping("/ai/chat/dashboard/data")
public class ChatDashboardDataController {

    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
    private final DashboardDataService dashboardDataService = ConversationContext.getBean(DashboardDataService.class);

    @GetMapping("/widget/info")
    public Response queryDashboardWidgetInfo(@RequestParam String dashboardId,
                                             HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            // The authority is built per call from the incoming request, and the controller keeps
            // no user state between calls.
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            return Response.ok(dashboardDataService.getReportDashboardInfo(dashboardId, userAuthority));
        }, "query dashboard data error");
    }

    /**
     * 获取仪表盘组件的自定义池
     *
     * @param reportWidgetCustomPoolRequest 请求参数
     * @return 仪表盘组件的自定义池
     */
    @PostMapping("/widget/conf")
    public Response getReportWidgetCustomPool(@RequestBody ReportWidgetCustomPoolRequest reportWidgetCustomPoolRequest,
                                              HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // The body's dashboardId is used as the report id, and the service receives both the
            // raw request and the authority derived from it.
            String reportId = reportWidgetCustomPoolRequest.getDashboardId();
            return Response.ok(dashboardDataService.getFineWidgetPoolWithCondition(reportId, reportWidgetCustomPoolRequest.getConditions(), request, userAuthority));
        }, "get report widget custom pool error");

    }

    /**
     * 获取仪表盘组件的基础池
     *
     * @return 仪表盘组件的基础池
     */
    @GetMapping("/widget/env")
    public Response getReportWidgetEnv(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // The base pool takes only the request and the user, with no dashboard id, unlike the
            // custom pool above.
            return Response.ok(dashboardDataService.getFineWidgetBasicPool(request, userAuthority));
        }, "get report widget env error");
    }

    /**
     * 获取仪表盘组件预览数据
     *
     * @param reportWidgetPreviewRequest 请求参数
     * @param request                    请求
     * @return 仪表盘组件预览数据
     */
    @PostMapping("/widget/preview")
    public Response getReportWidgetPreview(@RequestBody ReportWidgetPreviewRequest reportWidgetPreviewRequest,
                                           HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            String reportId = reportWidgetPreviewRequest.getDashboardId();
            // Widget id and name are passed separately, and the conditions here allow any value
            // type, unlike the string-only map of the custom pool request.
            return Response.ok(dashboardDataService.getDashboardWidgetPreviewData(reportId, reportWidgetPreviewRequest.getWidgetId(), reportWidgetPreviewRequest.getWidgetName(), reportWidgetPreviewRequest.getConditions(), userAuthority));
        }, "get report widget preview error");

    }

    /**
     * 获取仪表盘组件的自定义池请求参数
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    private static class ReportWidgetCustomPoolRequest {
        private String dashboardId;
        /**
         * This map holds string values only, and a body without a conditions key leaves it null.
         */
        private Map<String, String> conditions;
    }

    /**
     * 获取仪表盘组件预览数据请求参数
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    private static class ReportWidgetPreviewRequest {
        private String dashboardId;
        /**
         * The widget id and widget name are separate fields, and both are forwarded to the service
         * without any check here.
         */
        private String widgetId;
        private String widgetName;
        /**
         * Values keep whatever JSON type they arrive with, such as numbers, lists or nested
         * objects.
         */
        private Map<String, Object> conditions;
    }
}
