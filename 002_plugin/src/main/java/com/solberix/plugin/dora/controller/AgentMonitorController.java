/*
 * Exposes agent monitoring over HTTP: the dashboard overview and widgets, a paged interaction-log
 * list and a locate-by-query lookup, the agent and status option lists, like/dislike feedback, and
 * per-query detail, run events and SQL lists. Every endpoint wraps its body in
 * aiExceptionHandler.handleException with its own error message. Most endpoints first build a
 * UserAuthority from the servlet request and pass it to MonitorDashboardService or
 * MonitorLogQueryService. Dashboard calls turn an AgentDashboardPeriod into a start/end range
 * through MonitorPeriodResolver, with TODAY as the default, and use a row limit that defaults to
 * 10. Log calls copy request fields into the service's own parameter objects.
 */
package com.solberix.plugin.dora.controller;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.core.monitor.LikeType;
import com.solberix.plugin.dora.agent.core.monitor.MonitorStatus;
import com.solberix.plugin.dora.agent.service.monitor.MonitorDashboardService;
import com.solberix.plugin.dora.agent.service.monitor.MonitorLogQueryService;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.controller.monitor.MonitorPeriodResolver;
import com.solberix.plugin.dora.controller.request.monitor.AgentDashboardOverviewRequest;
import com.solberix.plugin.dora.controller.request.monitor.AgentDashboardPeriod;
import com.solberix.plugin.dora.controller.request.monitor.AgentDashboardWidgetRequest;
import com.solberix.plugin.dora.controller.request.monitor.AgentDashboardWidgetType;
import com.solberix.plugin.dora.controller.request.monitor.AgentInteractionLogLocateRequest;
import com.solberix.plugin.dora.controller.request.monitor.AgentInteractionLogQueryRequest;
import com.solberix.plugin.dora.controller.request.monitor.ConversationQueryDetailRequest;
import com.solberix.plugin.dora.controller.request.monitor.LikeTypeUpdateRequest;
import com.solberix.plugin.dora.controller.request.monitor.QuerySqlListRequest;
import com.solberix.plugin.dora.controller.request.monitor.RunEventsQueryRequest;
import com.fr.decision.webservice.Response;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;

import javax.servlet.http.HttpServletRequest;

/**
 * 监控 Controller：仪表盘 + 交互日志 + 日志详情
 */
@RestController
@RequestMapping("/dora/agent")
@DoraPermission
public class AgentMonitorController {

    /**
     * The two monitor services and the exception handler are fetched from ConversationContext once
     * per controller instance, while periodResolver is a plain instance created here.
     */
    private final MonitorDashboardService dashboardService = ConversationContext.getBean(MonitorDashboardService.class);
    private final MonitorLogQueryService logQueryService = ConversationContext.getBean(MonitorLogQueryService.class);
    private final MonitorPeriodResolver periodResolver = new MonitorPeriodResolver();
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);

    @PostMapping("/dashboard/overview")
    public Response queryDashboardOverview(@RequestBody(required = false) AgentDashboardOverviewRequest request,
                                           HttpServletRequest httpRequest) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
            // The body is optional: when there is no request or no commonPeriod,
            // resolveCommonPeriod falls back to a TODAY period.
            AgentDashboardPeriod commonPeriod = resolveCommonPeriod(request != null ? request.getCommonPeriod() : null);
            MonitorPeriodResolver.TimeRange range = periodResolver.resolve(commonPeriod);
            // The overview request carries no limit, so this call always yields the default of 10.
            int limit = resolveLimit(null);
            return Response.ok(dashboardService.queryOverview(range.getStartTime(), range.getEndTime(), limit, userAuthority));
        }, "get agent dashboard overview failed.");
    }

    @PostMapping("/dashboard/widget")
    public Response queryDashboardWidget(@RequestBody AgentDashboardWidgetRequest request, HttpServletRequest httpRequest) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
            // A missing body or widgetType is rejected before any period or limit work, but the
            // UserAuthority has already been built at that point.
            if (request == null || request.getWidgetType() == null) {
                throw new IllegalArgumentException("widgetType is required");
            }
            AgentDashboardWidgetType widgetType = request.getWidgetType();
            AgentDashboardPeriod period = resolveCommonPeriod(request.getPeriod());
            MonitorPeriodResolver.TimeRange range = periodResolver.resolve(period);
            // The limit is resolved for every widget, but only USAGE_RANKING passes it on; for
            // example, a request limit of 0 or -5 becomes 10, and a limit of 25 stays 25.
            int limit = resolveLimit(request.getLimit());
            // Only SUMMARY and USAGE_RANKING are handled, and any other widget type falls through
            // to the invalid-type exception below.
            if (widgetType == AgentDashboardWidgetType.SUMMARY) {
                return Response.ok(dashboardService.querySummaryWidget(range.getStartTime(), range.getEndTime(), userAuthority));
            }
            if (widgetType == AgentDashboardWidgetType.USAGE_RANKING) {
                return Response.ok(dashboardService.queryUsageRankingWidget(range.getStartTime(), range.getEndTime(), limit, userAuthority));
            }
            throw new IllegalArgumentException("widgetType is invalid");
        }, "get dashboard widget result failed.");
    }

    @PostMapping("/interaction/logs/list")
    public Response queryLogs(@RequestBody(required = false) AgentInteractionLogQueryRequest request,
                              HttpServletRequest httpRequest) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
            // A missing body is allowed: toQueryParam then returns a fresh LogQueryParam, and the
            // service works from whatever values that object was constructed with.
            return Response.ok(logQueryService.queryLogs(toQueryParam(request), userAuthority));
        }, "get monitor agents failed.");
    }

    @PostMapping("/interaction/logs/locate")
    public Response locateLog(@RequestBody AgentInteractionLogLocateRequest request, HttpServletRequest httpRequest) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
            // An empty queryId counts as missing, which is the same rule that queryRunEvents and
            // querySqlList apply.
            if (request == null || request.getQueryId() == null || request.getQueryId().isEmpty()) {
                throw new IllegalArgumentException("queryId is required");
            }
            return Response.ok(logQueryService.locateByQueryId(toLocateParam(request), userAuthority));
        }, "locate monitor log failed.");
    }

    @GetMapping("/monitor/agents")
    public Response listAgents(HttpServletRequest httpRequest) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
            return Response.ok(dashboardService.queryAgentOptions(userAuthority));
        }, "get monitor agents failed.");
    }

    @GetMapping("/interaction/status")
    public Response listStatuses() {
        // values() returns every MonitorStatus constant in declaration order, so the list follows
        // the enum's own order, and this endpoint builds no UserAuthority.
        return aiExceptionHandler.handleException(() -> Response.ok(MonitorStatus.values()), "get conversation status failed.");
    }

    @PostMapping("/interaction/feedback")
    public Response updateLikeType(@RequestBody LikeTypeUpdateRequest request) {
        return aiExceptionHandler.handleException(() -> {
            // Beyond the null check, the request's own isValidRequest decides validity, and any
            // failure is reported with the message "likeType is required".
            if (request == null || !request.isValidRequest()){
                throw new IllegalArgumentException("likeType is required");
            }
            // LikeType.valueOf below is case-sensitive and throws IllegalArgumentException for a
            // string that names no constant, so that exception also ends in handleException.
            String likeType = request.getLikeType();
            // 根据queryId更新会话点赞点踩状态
            logQueryService.updateLikeType(request.getQueryId(), LikeType.valueOf(likeType));
            return Response.success();
        }, "update query feedback failed");
    }

    /**
     * 获取会话/问数的多轮执行过程详情
     *
     * @param queryDetailRequest queryId & sessionId (required)
     * @return Query执行分支信息 & 多轮问数信息
     */
    @PostMapping("/conversation/query/detail")
    public Response queryDetail(@RequestBody ConversationQueryDetailRequest queryDetailRequest, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // Both ids go to the service together with the caller's authority, with sessionId
            // passed first and queryId second.
            return Response.ok(logQueryService.queryLogConversationDetail(queryDetailRequest.getSessionId(), queryDetailRequest.getQueryId(), userAuthority));
        }, "get conversation status failed.");
    }

    /**
     * 获取单轮会话/问数的逐步推理过程。
     */
    @PostMapping("/conversation/query/run-events")
    public Response queryRunEvents(@RequestBody RunEventsQueryRequest request, HttpServletRequest httpRequest) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
            if (request == null || request.getQueryId() == null || request.getQueryId().isEmpty()) {
                throw new IllegalArgumentException("queryId is required");
            }
            // Only the queryId reaches the service, and the caller's UserAuthority scopes the
            // lookup.
            return Response.ok(logQueryService.queryRunEvents(request.getQueryId(), userAuthority));
        }, "get query run events failed.");
    }

    /**
     * 获取单轮问数的SQL列表。
     */
    @PostMapping("/conversation/query/sql-list")
    public Response querySqlList(@RequestBody QuerySqlListRequest request, HttpServletRequest httpRequest) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
            if (request == null || request.getQueryId() == null || request.getQueryId().isEmpty()) {
                throw new IllegalArgumentException("queryId is required");
            }
            return Response.ok(logQueryService.queryQuerySqlList(request.getQueryId(), userAuthority));
        }, "get query sql list failed.");
    }

    /**
     * Copies the list filters across one to one; a null request yields a fresh LogQueryParam with
     * nothing set on it.
     */
    private MonitorLogQueryService.LogQueryParam toQueryParam(AgentInteractionLogQueryRequest req) {
        MonitorLogQueryService.LogQueryParam param = new MonitorLogQueryService.LogQueryParam();
        if (req == null) {
            return param;
        }
        param.setStartTime(req.getStartTime());
        param.setEndTime(req.getEndTime());
        param.setAgentId(req.getAgentId());
        param.setStatusList(req.getStatusList());
        // page and pageSize are set only when sent, so a null keeps the value LogQueryParam was
        // constructed with instead of overwriting it.
        if (req.getPage() != null) {
            param.setPage(req.getPage());
        }
        if (req.getPageSize() != null) {
            param.setPageSize(req.getPageSize());
        }
        return param;
    }

    /**
     * Builds the locate parameters the same way as toQueryParam, but adds the queryId and copies
     * no page value, while pageSize follows the same only-if-sent rule.
     */
    private MonitorLogQueryService.LogLocateParam toLocateParam(AgentInteractionLogLocateRequest req) {
        MonitorLogQueryService.LogLocateParam param = new MonitorLogQueryService.LogLocateParam();
        if (req == null) {
            return param;
        }
        param.setQueryId(req.getQueryId());
        param.setStartTime(req.getStartTime());
        param.setEndTime(req.getEndTime());
        param.setAgentId(req.getAgentId());
        param.setStatusList(req.getStatusList());
        if (req.getPageSize() != null) {
            param.setPageSize(req.getPageSize());
        }
        return param;
    }

    /**
     * A period is kept only when it has a type; a non-null period whose type is null is replaced
     * by a new TODAY period, and nothing else set on the old one is used.
     */
    private AgentDashboardPeriod resolveCommonPeriod(AgentDashboardPeriod commonPeriod) {
        if (commonPeriod != null && commonPeriod.getType() != null) {
            return commonPeriod;
        }
        AgentDashboardPeriod defaultPeriod = new AgentDashboardPeriod();
        defaultPeriod.setType(AgentDashboardPeriod.PeriodType.TODAY);
        return defaultPeriod;
    }

    /**
     * A missing or non-positive limit becomes 10: null gives 10, 0 gives 10, -3 gives 10, and 7
     * stays 7.
     */
    private int resolveLimit(Integer limit) {
        return limit != null && limit > 0 ? limit : 10;
    }
}
