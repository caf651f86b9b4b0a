/*
 * Serves the question-answering REST API under /v1/ai/conversation/api, turning each HTTP call
 * into one or more service calls and wrapping the result in a platform Response. Almost every
 * handler first builds a UserAuthority from the servlet request, so results are limited to what
 * that user may see. A chat runs in a fixed order: openSession creates a session, chat asks a
 * question in it and returns the first page of chart data, chartPageData fetches further slices,
 * and closeSession ends it. The chat session id is read from the request itself, not from the
 * body. The other endpoints list permitted subjects, reports and widgets, search data items, or
 * read widget and dashboard data, reducing chart results to plain field names and rows through
 * SimpleDataItem.
 */
package com.solberix.plugin.conversation.api;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.annotation.ConversationVisitRefer;
import com.solberix.plugin.conversation.api.bean.SimpleReportInfo;
import com.solberix.plugin.conversation.api.bean.SimpleWidgetInfo;
import com.solberix.plugin.conversation.api.request.ChatRequestBean;
import com.solberix.plugin.conversation.api.request.OpenSessionRequestBean;
import com.solberix.plugin.conversation.api.request.TableItemsRequest;
import com.solberix.plugin.conversation.api.response.OpenSessionResponse;
import com.solberix.plugin.conversation.api.service.ConversationAgentApiService;
import com.solberix.plugin.conversation.api.service.ConversationApiService;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.bean.copilot.ChartRowDataBean;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.data.bean.BaseChatPageDataRequest;
import com.solberix.plugin.conversation.dto.SessionDTO;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.error.ConversationWebError;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.service.ChartDataService;
import com.solberix.plugin.conversation.service.ConversationSessionService;
import com.solberix.plugin.conversation.service.ConversationSubjectService;
import com.solberix.plugin.conversation.session.BIThreadLocalCleaner;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.util.RequestUtils;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.utils.CollectionUtils;
import com.fr.decision.webservice.Response;
import com.fr.platform.scaffold.utils.NetworkUtil;
import com.fr.stable.StringUtils;
import com.fr.stable.web.Device;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RequestParam;
import com.fr.third.springframework.web.bind.annotation.RestController;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.jetbrains.annotations.Nullable;

@RestController
@ConversationVisitRefer(refer = "plugin-bi-intelligent-qa")
@RequestMapping("/v1/ai/conversation/api")
public class AIConversationApiController {
    /**
     * The service beans are fetched from ConversationContext once, when the controller is created,
     * and then shared by every request this instance handles.
     */
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
    private final ConversationSessionService sessionService = ConversationContext.getBean(ConversationSessionService.class);
    private final ConversationApiService conversationApiService = ConversationContext.getBean(ConversationApiService.class);
    private final ConversationAgentApiService conversationAgentApiService = ConversationContext.getBean(ConversationAgentApiService.class);
    private final ChartDataService chartDataService = ConversationContext.getBean(ChartDataService.class);
    private final ConversationSubjectService subjectService = ConversationContext.getBean(ConversationSubjectService.class);


    /**
     * 获取有权限的主题信息
     */
    @GetMapping("/auth/subject/info")
    public Response getAuthSubjectInfo(HttpServletRequest request) {
        // The work runs inside handleException together with a short description of the failure,
        // and whatever the lambda returns becomes the HTTP response; every endpoint below follows
        // this pattern.
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            return Response.ok(subjectService.getAuthSubjectTableInfo(userAuthority));
        }, "get auth subject info error");
    }

    /**
     * 获取用户报表信息
     */
    @GetMapping("/auth/report/info")
    public Response getAuthReportInfo(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // The client device is read from the request and passed along with the user, so the
            // report list can differ between device types.
            Device device = NetworkUtil.getDevice(request);
            List<SimpleReportInfo> list = conversationAgentApiService.getAuthReportInfo(userAuthority, device);
            return Response.ok(list);
        }, "get auth report info error");
    }

    /**
     * 获取用户仪表板组件信息
     */
    @GetMapping("/auth/widget/info")
    public Response getAuthWidgetInfo(@RequestParam(required = false) String entryName, HttpServletRequest request) {
        // entryName is optional at binding time, so a missing or empty value yields
        // ENTRY_NAME_ABSENT_ERROR here, before any user is built or any service is called, rather
        // than a parameter binding failure.
        if (StringUtils.isEmpty(entryName)) {
            return ConversationWebError.ENTRY_NAME_ABSENT_ERROR;
        }
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            List<SimpleWidgetInfo> list = conversationAgentApiService.getAuthWidgetInfo(userAuthority, entryName);
            return Response.ok(list);
        }, "get auth widget info error");
    }

    /**
     * 打开 session
     *
     * @return session
     */
    @PostMapping("/v5/cache/open/session")
    public Response openSession(@RequestBody OpenSessionRequestBean openSessionRequestBean, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            // The try/finally makes BIThreadLocalCleaner.clean run whether openSession returns or
            // throws, and it runs before handleException sees any exception.
            try {
                // The query, subject id and dc mode flag from the body are passed to openSession
                // unchanged, together with the requesting user; the returned SessionDTO is then
                // converted into the response shape.
                SessionDTO sessionDTO = conversationApiService.openSession(openSessionRequestBean.getQuery(), openSessionRequestBean.getSubjectId(), openSessionRequestBean.isDcMode(), UserAuthorityUtil.constructUser(request));
                OpenSessionResponse openSessionResponse = OpenSessionResponse.fromSessionDTO(sessionDTO);
                return Response.ok(openSessionResponse);
            } finally {
                BIThreadLocalCleaner.clean();
            }
        }, "open session error");
    }

    /**
     * 查询
     */
    @PostMapping("/session/chat")
    public Response chat(@RequestBody ChatRequestBean chatRequestBean, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            try {
                // The session id is taken from the request, not from ChatRequestBean, so the
                // client must send the id it received from openSession with every chat call.
                String chatSessionId = RequestUtils.getChatSessionId(request);
                UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
                AIChatResultDTO aiChatResultDTO = conversationApiService.chat(chatRequestBean.getSentence(), chatRequestBean.getQuestion(), chatSessionId, userAuthority, chatRequestBean.getMode());
                // Chart data is fetched only when the chat resolved at least one chart; otherwise
                // the handler returns the NO_CHART_DATA error response instead of an empty
                // success.
                if (CollectionUtils.isNotEmpty(aiChatResultDTO.getResolvedCharts())) {
                    // The session is looked up after chat has run, and it is handed to
                    // getMatrixDataPaged together with the chat result, which produces the paged
                    // data.
                    ConversationChatSession conversationSession = sessionService.getConversationChatSession((chatSessionId));
                    return Response.ok(chartDataService.getMatrixDataPaged(chatSessionId, userAuthority, aiChatResultDTO, conversationSession));
                } else {
                    return ConversationWebError.NO_CHART_DATA;
                }
            } finally {
                BIThreadLocalCleaner.clean();
            }
        }, "api chat error");
    }

    /**
     * 分页请求数据
     */
    @PostMapping("/session/chat/data/page")
    public Response chartPageData(@RequestBody BaseChatPageDataRequest baseChatPageDataRequest, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            // The same request-carried session id as in chat selects which session's results the
            // page slice is cut from, and the paging details come from the request body.
            String chatSessionId = RequestUtils.getChatSessionId(request);
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            return Response.ok(chartDataService.getMatrixDataPageSlice(baseChatPageDataRequest, chatSessionId, userAuthority));
        }, "get page data error");
    }

    /**
     * 关闭 session
     *
     * @return success
     */
    @PostMapping("/close/session")
    public Response closeSession(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            // The session is closed by the id carried on the request; no body is read, and a plain
            // success response is returned.
            sessionService.closeSession(chatSessionId);
            return Response.success();
        }, "close session error");
    }

    @GetMapping("/subject/data/items")
    public Response filterSubjectDataItemsByQuery(@RequestParam String subjectId, @RequestParam String fieldName, @RequestParam String query, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // An empty table id is passed, which is what sets this subject-wide search apart from
            // filterTableDataItemsByQuery below, where the caller supplies the table id.
            ChartRowDataBean chartRowDataBean = conversationAgentApiService.filterDataItemsByQuery(subjectId, "", fieldName, query, userAuthority);
            // The service result is reduced to just its field names and rows before it is
            // returned.
            return Response.ok(new SimpleDataItem().fromChartRowDataBean(chartRowDataBean));
        }, "get subject data items error");
    }

    @GetMapping("/table/data/items")
    public Response filterTableDataItemsByQuery(@RequestParam String subjectId, @RequestParam String tableId, @RequestParam String fieldName, @RequestParam String query, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            ChartRowDataBean chartRowDataBean = conversationAgentApiService.filterDataItemsByQuery(subjectId, tableId, fieldName, query, userAuthority);
            return Response.ok(new SimpleDataItem().fromChartRowDataBean(chartRowDataBean));
        }, "get table data items error");
    }

    @PostMapping("/subject/table/data/items")
    public Response filterSubjectTableDataItems(@RequestBody TableItemsRequest request, HttpServletRequest httpRequest) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
            // Unlike the two GET searches, all search criteria come from the JSON body, and only
            // the user comes from the HTTP request.
            ChartRowDataBean chartRowDataBean = conversationAgentApiService.filterTableDataItems(request, userAuthority);
            return Response.ok(new SimpleDataItem().fromChartRowDataBean(chartRowDataBean));
        }, "post subject table data items error");
    }

    @GetMapping("/kms/items")
    public Response queryKms(@RequestParam String query) {
        // No UserAuthority is built here: the query string is the only input passed to queryKms.
        return aiExceptionHandler.handleException(() -> Response.ok(conversationAgentApiService.queryKms(query)), "get kms items error");
    }


    @GetMapping("/widget/data")
    public Response getWidgetData(@RequestParam String widgetId, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            Map<String, ChartRowDataBean> rowDataMap = conversationAgentApiService.getWidgetData(widgetId, userAuthority);
            // Each widget's row data is converted to a SimpleDataItem under the same key; the keys
            // come from an existing map, so toMap meets no duplicates.
            Map<String, SimpleDataItem> result = rowDataMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> new SimpleDataItem().fromChartRowDataBean(e.getValue())));
            return Response.ok(result);
        }, "get widget data error");
    }


    @PostMapping("/dashboard/data")
    public Response getDashboardData(@RequestBody DashboardDataRequest dashboardDataRequest, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            // reportId and widgetName may be null, and conditions is passed through as received.
            Map<String, ChartDataBean> dashboardData = conversationAgentApiService.getDashboardData(dashboardDataRequest.getWidgetName(), dashboardDataRequest.getConditions(), UserAuthorityUtil.constructUser(request), dashboardDataRequest.getReportId());
            Map<String, SimpleDataItem> result = dashboardData.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> new SimpleDataItem().fromChartDataBean(e.getValue())));
            return Response.ok(result);
        }, "get dashboard data api error");
    }

    /**
     * Response shape holding only column names and row values; each from method fills this same
     * instance and returns it, so callers write new SimpleDataItem().fromX(bean).
     */
    @Data
    public static class SimpleDataItem {
        private List<String> fieldNames;
        private List<List<Object>> rowData;

        public SimpleDataItem fromChartRowDataBean(ChartRowDataBean chartRowDataBean) {
            // The list references are copied as they are, not the lists themselves.
            this.fieldNames = chartRowDataBean.getFieldNames();
            this.rowData = chartRowDataBean.getRowData();
            return this;
        }

        public SimpleDataItem fromChartDataBean(ChartDataBean chartDataBean) {
            // If the conversion returns null, this item is returned unchanged, so both fieldNames
            // and rowData stay null in the response.
            ChartRowDataBean rowBean = ChartRowDataBean.fromChartDataBean(chartDataBean);
            return rowBean != null ? fromChartRowDataBean(rowBean) : this;
        }
    }

    /**
     * JSON body of /dashboard/data; the no-argument constructor lets body binding create it, and
     * reportId and widgetName are marked as possibly absent.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class DashboardDataRequest {
        @Nullable
        private String reportId;
        @Nullable
        private String widgetName;
        private Map<String, Object> conditions;
    }
}
