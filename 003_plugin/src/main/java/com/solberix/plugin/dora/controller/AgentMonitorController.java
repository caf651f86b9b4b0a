/*
 * Exposes the REST endpoints under /dora/agent for the agent monitoring dashboard and the
 * interaction logs. Most handlers build a UserAuthority from the HTTP request, check or normalize
 * the input, call MonitorDashboardService or MonitorLogQueryService, and wrap the result in
 * Response.ok. Every handler body runs as a lambda passed to aiExceptionHandler.handleException
 * together with a failure message. The dashboard endpoints turn an AgentDashboardPeriod into a
 * start and end time through MonitorPeriodResolver, defaulting to TODAY and to a limit of 10.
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
import com.fr.decision.webservice.Response;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;

import javax.servlet.http.HttpServletRequest;

@RestController
@RequestMapping("/dora/agent")
@DoraPermission
public class AgentMonitorController {

    private final MonitorDashboardService dashboardService;
    private final MonitorLogQueryService logQueryService;
    private final MonitorPeriodResolver periodResolver;
    private final ExceptionHandler aiExceptionHandler;

    /**
     * All collaborators are set here once per controller: the services and exception handler come
     * from ConversationContext, so it must be ready before construction, while the period resolver
     * is a plain instance that only this controller owns.
     */
    public AgentMonitorController() {
        this.dashboardService = ConversationContext.getBean(MonitorDashboardService.class);
        this.logQueryService = ConversationContext.getBean(MonitorLogQueryService.class);
        this.periodResolver = new MonitorPeriodResolver();
        this.aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
    }

    /**
     * 批量查询dashboard图表
     *
     * @param request     request
     * @param httpRequest httpRequest
     * @return Response
     */
    @PostMapping("/dashboard/overview")
    public Response queryDashboardOverview(@RequestBody(required = false) AgentDashboardOverviewRequest request,
                                           HttpServletRequest httpRequest) {
        // Exceptions thrown inside the lambda, including the validation errors below, come out
        // inside handleException, which also receives the message string given as its second
        // argument.
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
            // The body is optional (required = false), so a null request, or one without a period
            // type, falls back to a TODAY period.
            AgentDashboardPeriod commonPeriod = resolveCommonPeriod(request == null ? null : request.getCommonPeriod());
            MonitorPeriodResolver.TimeRange range = periodResolver.resolve(commonPeriod);
            // This endpoint takes no limit from the client, so passing null always gives the
            // default of 10.
            int limit = resolveLimit(null);
            return Response.ok(dashboardService.queryOverview(range.getStartTime(), range.getEndTime(), limit, userAuthority));
        }, "get agent dashboard overview failed.");
    }

    /**
     * 单独查询某个dashboard图表
     *
     * @param request     request
     * @param httpRequest httpRequest
     * @return Response
     */
    @PostMapping("/dashboard/widget")
    public Response queryDashboardWidget(@RequestBody AgentDashboardWidgetRequest request, HttpServletRequest httpRequest) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
            // Validation happens inside the lambda, so a missing widget type is handled by the
            // exception handler like any other failure.
            if (request == null || request.getWidgetType() == null) {
                throw new IllegalArgumentException("widgetType is required");
            }
            AgentDashboardWidgetType widgetType = request.getWidgetType();
            AgentDashboardPeriod period = resolveCommonPeriod(request.getPeriod());
            MonitorPeriodResolver.TimeRange range = periodResolver.resolve(period);
            // Only the ranking widget uses the limit; for example null, 0 or -3 become 10, while
            // 25 is kept.
            int limit = resolveLimit(request.getLimit());
            // Only SUMMARY and USAGE_RANKING are supported; any other widget type falls through to
            // the throw below.
            if (widgetType == AgentDashboardWidgetType.SUMMARY) {
                return Response.ok(dashboardService.querySummaryWidget(range.getStartTime(), range.getEndTime(), userAuthority));
            }
            if (widgetType == AgentDashboardWidgetType.USAGE_RANKING) {
                return Response.ok(dashboardService.queryUsageRankingWidget(range.getStartTime(), range.getEndTime(), limit, userAuthority));
            }
            throw new IllegalArgumentException("widgetType is invalid");
        }, "get dashboard widget result failed.");
    }

    /**
     * 查询log列表
     *
     * @param request     request
     * @param httpRequest httpRequest
     * @return Response
     */
    @PostMapping("/interaction/logs/list")
    public Response queryLogs(@RequestBody(required = false) AgentInteractionLogQueryRequest request,
                              HttpServletRequest httpRequest) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
            // A missing body is allowed: toQueryParam then returns a param with no filters set, so
            // page and page size keep the LogQueryParam defaults.
            return Response.ok(logQueryService.queryLogs(toQueryParam(request), userAuthority));
        }, "get monitor agents failed.");
    }

    /**
     * 通过queryId定位具体log
     *
     * @param request     request
     * @param httpRequest httpRequest
     * @return Response
     */
    @PostMapping("/interaction/logs/locate")
    public Response locateLog(@RequestBody AgentInteractionLogLocateRequest request, HttpServletRequest httpRequest) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
            // queryId must be non-null and non-empty; the time range, agent, status and page size
            // fields are optional filters copied by toLocateParam.
            if (request == null || request.getQueryId() == null || request.getQueryId().isEmpty()) {
                throw new IllegalArgumentException("queryId is required");
            }
            return Response.ok(logQueryService.locateByQueryId(toLocateParam(request), userAuthority));
        }, "locate monitor log failed.");
    }

    /**
     * 查询Agent列表
     *
     * @return Response
     */
    @GetMapping("/monitor/agents")
    public Response listAgents(HttpServletRequest httpRequest) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
            return Response.ok(dashboardService.queryAgentOptions(userAuthority));
        }, "get monitor agents failed.");
    }

    /**
     * 查询对话状态列表
     *
     * @return Response
     */
    @GetMapping("/interaction/status")
    public Response listStatuses() {
        // Lists every MonitorStatus constant; no user authority is built because the list does not
        // depend on the caller.
        return aiExceptionHandler.handleException(() -> Response.ok(MonitorStatus.values()), "get conversation status failed.");
    }

    /**
     * 点赞或点踩接口
     *
     * @param request <code>LikeTypeUpdateRequest</code>请求体
     * @return Response
     */
    @PostMapping("/interaction/feedback")
    public Response updateLikeType(@RequestBody LikeTypeUpdateRequest request) {
        return aiExceptionHandler.handleException(() -> {
            // isValidRequest decides whether the request is accepted; after that, LikeType.valueOf
            // needs the string to match a constant name exactly, otherwise it throws
            // IllegalArgumentException inside the handler.
            if (request != null && request.isValidRequest()) {
                String likeType = request.getLikeType();
                logQueryService.updateLikeType(request.getQueryId(), LikeType.valueOf(likeType));
                return Response.success();
            }
            throw new IllegalArgumentException("likeType is required");
        }, "update query feedback failed");
    }

    /**
     * 查询问询过程
     *
     * @param queryDetailRequest queryDetailRequest
     * @param request            controller请求
     * @return Response
     */
    @PostMapping("/conversation/query/detail")
    public Response queryDetail(@RequestBody ConversationQueryDetailRequest queryDetailRequest, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // The session id and query id are passed to the service as received, together with the
            // caller's authority.
            return Response.ok(logQueryService.queryLogConversationDetail(queryDetailRequest.getSessionId(), queryDetailRequest.getQueryId(), userAuthority));
        }, "get conversation status failed.");
    }

    /**
     * 查询sql列表
     *
     * @param request     request
     * @param httpRequest httpRequest
     * @return Response
     */
    @PostMapping("/conversation/query/sql-list")
    public Response querySqlList(@RequestBody QuerySqlListRequest request, HttpServletRequest httpRequest) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
            // Same queryId rule as locateLog: null and the empty string are both rejected before
            // the service is called.
            if (request == null || request.getQueryId() == null || request.getQueryId().isEmpty()) {
                throw new IllegalArgumentException("queryId is required");
            }
            return Response.ok(logQueryService.queryQuerySqlList(request.getQueryId(), userAuthority));
        }, "get query sql list failed.");
    }

    /**
     * Keeps the caller's period only when it has a type; otherwise it returns a new TODAY period,
     * so a period object whose type is null is replaced as a whole and its other fields are
     * ignored.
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
     * Normalizes a client limit: null or any value of 0 or less becomes 10, for example 0 gives 10
     * and 5 gives 5.
     */
    private int resolveLimit(Integer limit) {
        if (limit == null || limit <= 0) {
            return 10;
        }
        return limit;
    }

    /**
     * Copies the filters as they are, so missing values reach the service as null. Page and
     * pageSize are set only when present, so the param's own defaults stay in place when the
     * client leaves them out.
     */
    private MonitorLogQueryService.LogQueryParam toQueryParam(AgentInteractionLogQueryRequest req) {
        MonitorLogQueryService.LogQueryParam param = new MonitorLogQueryService.LogQueryParam();
        if (req == null) {
            return param;
        }
        // Times, agent id and status list are not checked here; range and format rules are left to
        // the service.
        param.setStartTime(req.getStartTime());
        param.setEndTime(req.getEndTime());
        param.setAgentId(req.getAgentId());
        param.setStatusList(req.getStatusList());
        if (req.getPage() != null) {
            param.setPage(req.getPage());
        }
        if (req.getPageSize() != null) {
            param.setPageSize(req.getPageSize());
        }
        return param;
    }

    /**
     * Same mapping as toQueryParam with queryId added, but no page number is copied; only page
     * size is forwarded.
     */
    private MonitorLogQueryService.LogLocateParam toLocateParam(AgentInteractionLogLocateRequest req) {
        MonitorLogQueryService.LogLocateParam param = new MonitorLogQueryService.LogLocateParam();
        // locateLog never reaches this branch, because it rejects a null request before calling
        // this method.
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

}
