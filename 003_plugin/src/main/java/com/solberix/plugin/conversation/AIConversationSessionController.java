package com.solberix.plugin.conversation;

import com.alibaba.fastjson2.JSONObject;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.dto.reponse.ChatRequestType;
import com.solberix.plugin.ai.base.dto.reponse.ChatStreamRequestDTO;
import com.solberix.plugin.ai.base.model.ModelUtils;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.intent.IntentionUtils;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.ai.base.service.ChatStreamService;
import com.solberix.plugin.conversation.annotation.ConversationVisitRefer;
import com.solberix.plugin.conversation.async.DeferredResultExecutor;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.bean.session.SubjectSentenceDisambiguationBean;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.SessionDTO;
import com.solberix.plugin.conversation.dto.attribution.AttributionSortedTablesDTO;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.dto.chat.ChatRequestDTO;
import com.solberix.plugin.conversation.dto.chat.ChatWithSubjectRequestDTO;
import com.solberix.plugin.conversation.dto.chat.CutRequestDTO;
import com.solberix.plugin.conversation.dto.chat.PredictDataDTO;
import com.solberix.plugin.conversation.dto.chat.SortTableRequestDTO;
import com.solberix.plugin.conversation.error.ConversationWebError;
import com.solberix.plugin.conversation.exception.ConversationRequestTimeoutException;
import com.solberix.plugin.conversation.exception.PreChatResponseInvalidException;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.lic.LicenseCheckHelper;
import com.solberix.plugin.conversation.service.AttributionCalculationService;
import com.solberix.plugin.conversation.service.CardRecommendService;
import com.solberix.plugin.conversation.service.ChartTypeService;
import com.solberix.plugin.conversation.service.ChatOperationService;
import com.solberix.plugin.conversation.service.ChatService;
import com.solberix.plugin.conversation.service.ConversationCalculationService;
import com.solberix.plugin.conversation.service.ConversationCopilotService;
import com.solberix.plugin.conversation.service.ConversationInputService;
import com.solberix.plugin.conversation.service.ConversationSessionHistoryService;
import com.solberix.plugin.conversation.service.ConversationSessionService;
import com.solberix.plugin.conversation.service.MetricDecompositionCalculationService;
import com.solberix.plugin.conversation.service.WidgetExportService;
import com.solberix.plugin.conversation.session.BIThreadLocalCleaner;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.type.ConversationQueryType;
import com.solberix.plugin.conversation.type.ResponseStrategy;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.conversation.util.RequestUtils;
import com.solberix.plugin.conversation.util.SSEUtils;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.fr.decision.webservice.Response;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PathVariable;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RequestParam;
import com.fr.third.springframework.web.bind.annotation.RestController;
import com.fr.third.springframework.web.context.request.async.DeferredResult;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.Data;
import org.apache.commons.collections4.ListUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Nothing request-specific is kept on the instance: the only fields are final service references,
 * and per-request data travels through method arguments and the session id read from each request.
 */
@ConversationVisitRefer(refer = "plugin-bi-intelligent-qa")
@RestController
@RequestMapping("/ai/conversation/session")
public class AIConversationSessionController {
    /**
     * Each service is looked up from ConversationContext once, in field initializers when the
     * controller is created, and reused for every request, so the context must be able to serve
     * these beans before this controller is constructed.
     */
    private final ChatService chatService = ConversationContext.getBean(ChatService.class);
    private final ChatStreamService chatStreamService = ConversationContext.getBean(ChatStreamService.class);
    private final ConversationSessionService sessionService = ConversationContext.getBean(ConversationSessionService.class);
    private final ConversationInputService inputService = ConversationContext.getBean(ConversationInputService.class);
    private final CardRecommendService cardRecommendService = ConversationContext.getBean(CardRecommendService.class);
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
    private final ConversationCopilotService conversationCopilotService = ConversationContext.getBean(ConversationCopilotService.class);
    private final ChatOperationService chatOperationService = ConversationContext.getBean(ChatOperationService.class);
    private final ConversationCalculationService calculationService = ConversationContext.getBean(ConversationCalculationService.class);
    private final WidgetExportService widgetExportService = ConversationContext.getBean(WidgetExportService.class);
    private final AttributionCalculationService attributionCalculationService = ConversationContext.getBean(AttributionCalculationService.class);
    private final MetricDecompositionCalculationService metricDecompositionCalculationService = ConversationContext.getBean(MetricDecompositionCalculationService.class);
    private final ConversationSessionHistoryService sessionHistoryService = ConversationContext.getBean(ConversationSessionHistoryService.class);
    private final ChartTypeService chartTypeService = ConversationContext.getBean(ChartTypeService.class);

    /**
     * Explicit no-arg constructor; the field initializers above run as part of it.
     */
    public AIConversationSessionController() {
    }

    /**
     * Asks sessionService to refresh the session for the given subject id and returns the
     * resulting SessionDTO; runs through DeferredResultExecutor, and failures go to
     * aiExceptionHandler under the message refresh session by subject id failed.
     */
    @PostMapping({"/refresh/subject/{subjectId}"})
    public DeferredResult<Response> refreshSessionBySubjectId(HttpServletRequest request, @PathVariable String subjectId) {
        // Builds the label handed to DeferredResultExecutor from the path variable, e.g. subjectId
        // abc gives /refresh/subject/abc.
        String path = String.format("/refresh/subject/%s", subjectId);
        return DeferredResultExecutor.execute(path, () -> aiExceptionHandler.handleException(() -> {
                    // Session id and user are read inside the deferred task, so they are taken
                    // from the request when the task runs rather than when this method returns.
                    String chatSessionId = RequestUtils.getChatSessionId(request);
                    UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
                    SessionDTO sessionDTO = sessionService.refreshSessionBySubjectId(chatSessionId, subjectId, userAuthority);
                    return Response.ok(sessionDTO);
                }, "refresh session by subject id failed"));
    }

    /**
     * Same flow as the subject refresh, but keyed by tag id, labelled /refresh/tag/<tagId> and
     * calling refreshSessionByTagId.
     */
    @PostMapping({"/refresh/tag/{tagId}"})
    public DeferredResult<Response> refreshSessionByTagId(HttpServletRequest request, @PathVariable String tagId) {
        String path = String.format("/refresh/tag/%s", tagId);
        return DeferredResultExecutor.execute(path, () -> aiExceptionHandler.handleException(() -> {
                    String chatSessionId = RequestUtils.getChatSessionId(request);
                    UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
                    SessionDTO sessionDTO = sessionService.refreshSessionByTagId(chatSessionId, tagId, userAuthority);
                    return Response.ok(sessionDTO);
                }, "refresh session by tag id failed"));
    }

    /**
     * Runs chatService.preChat on the incoming request and returns the adjusted ChatRequestDTO
     * synchronously; unlike most endpoints it handles errors itself instead of going through
     * aiExceptionHandler.
     */
    @PostMapping({"/prechat"})
    public Response preChat(HttpServletRequest request, @RequestBody ChatRequestDTO requestDTO) {
        try {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            ChatRequestDTO modifiedRequestDTO = chatService.preChat(chatSessionId, requestDTO);
            return Response.ok(modifiedRequestDTO);
        } catch (ConversationRequestTimeoutException | PreChatResponseInvalidException e) {
            FineLoggerFactory.getLogger().error("pre chat error:", e);
            return Response.error("7003", e.getMessage());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("pre chat error:", e);
            return ConversationWebError.PRECHAT_RESPONSE_INVALID_ERROR;
        }
    }

    /**
     * Main chat endpoint, run through DeferredResultExecutor; it picks one of three service calls
     * depending on the request fields.
     */
    @PostMapping({"/chat"})
    public DeferredResult<Response> chat(HttpServletRequest request, @RequestBody ChatRequestDTO requestDTO) {

        return DeferredResultExecutor.execute("/chat", () -> aiExceptionHandler.handleException(() -> {
                    String chatSessionId = RequestUtils.getChatSessionId(request);
                    UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
                    // Checked first: a Knowledge query type goes straight to knowledgeQuery and
                    // ignores preview and response strategy. ConversationQueryType.valueOf throws
                    // for a null or unrecognized queryType string, so the query type must name an
                    // enum constant exactly.
                    if (ConversationQueryType.valueOf(requestDTO.getQueryType()) == ConversationQueryType.Knowledge) {
                        return Response.ok(chatService.knowledgeQuery(chatSessionId, userAuthority.getUserName(), requestDTO.getSentence()));
                    }

                    // Preview is considered only for non-knowledge queries and returns a preview
                    // for the sentence and requested chart type instead of a full chat result.
                    if (requestDTO.isPreview()) {
                        return Response.ok(chatService.preview(requestDTO.getSentence(), chatSessionId, userAuthority, requestDTO.getChartType()));
                    }

                    // A null or empty responseStrategy falls back to ResponseStrategy.DEFAULT; any
                    // other value must match a ResponseStrategy constant name exactly, case
                    // included, or valueOf throws.
                    ResponseStrategy responseStrategy = StringUtils.isEmpty(requestDTO.getResponseStrategy()) ? ResponseStrategy.DEFAULT : ResponseStrategy.valueOf(requestDTO.getResponseStrategy());
                    // Full chat: passes the raw queryType string rather than the parsed enum, the
                    // isolation flag and the quoted content, with the last argument fixed to true.
                    AIChatResultDTO chartResult = chatService.chat(requestDTO.getQueryType(), requestDTO.getQueryId(), requestDTO.getSentence(), chatSessionId, userAuthority, requestDTO.isIsolatedConversation(),
                            responseStrategy, requestDTO.getQuotedContent(), true);
                    return Response.ok(chartResult);
                }, "chat error"));
    }

    /**
     * Streams the chat answer as server-sent events instead of returning one response body; the
     * method returns the same emitter it handed to ChatStreamService.
     */
    @PostMapping({"/stream/chat"})
    public SseEmitter streamChat(HttpServletRequest request, @RequestBody ChatRequestDTO requestDTO, HttpServletResponse response) {
        // These headers keep events flowing to the client: X-Accel-Buffering set to no asks an
        // nginx proxy not to buffer the response, no-cache stops caches from holding the stream,
        // and keep-alive keeps the connection open between events.
        response.setHeader("X-Accel-Buffering", "no");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Connection", "keep-alive");

        // The timeout is in milliseconds: 1,800,000 ms is 30 minutes for the whole stream.
        SseEmitter emitter = new SseEmitter(1800000L);
        // User and session id are read on the request thread before the stream starts.
        UserAuthority userAuthority  = UserAuthorityUtil.constructUser(request);
        String chatSessionId = RequestUtils.getChatSessionId(request);
        // The stream request carries the session id, the sentence's query text, type QUERY and the
        // remaining request fields added through addParams.
        ChatStreamRequestDTO chatStreamRequestDTO = new ChatStreamRequestDTO();
        chatStreamRequestDTO.setSessionId(chatSessionId);
        chatStreamRequestDTO.setQuery(requestDTO.getSentence().getQuery());
        chatStreamRequestDTO.setType(ChatRequestType.QUERY);
        chatStreamRequestDTO.addParams(requestDTO);
        // A fresh random UUID becomes the query id of this stream for each call.
        String queryId = UUID.randomUUID().toString();
        chatStreamService.chat(chatStreamRequestDTO, queryId, userAuthority, emitter);
        // Lifecycle handling is attached to the emitter after the chat call has been started and
        // before the emitter is returned to Spring.
        SSEUtils.setupEmitterLifecycle(emitter);
        return emitter;
    }

    /**
     * Re-resolves the charts of an existing query with the client's disambiguation choices and
     * chart types, and returns the refreshed chart list.
     */
    @PostMapping({"/chart/refresh"})
    public Response refreshChart(HttpServletRequest request) {
        return this.aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            // The body is read through parseRequestBody, that is ModelUtils.mapper, rather than
            // @RequestBody, into a DisambiguateBean holding queryId, chartTypes and
            // disambiguationBeanList.
            DisambiguateBean requestBean = parseRequestBody(request, DisambiguateBean.class);
            List<AIResolvedChartDTO> refreshChart
                    = this.chatService.refreshChart(
                    requestBean.getQueryId(), requestBean.getDisambiguationBeanList(), chatSessionId, UserAuthorityUtil.constructUser(request), requestBean.getChartTypes());
            return Response.ok(refreshChart);
        }, "chat error");
    }

    /**
     * Returns chatService's preview of the last query against the given subject id.
     */
    @PostMapping({"/subject/preview"})
    public Response subjectChat(HttpServletRequest request, @RequestBody ChatWithSubjectRequestDTO requestDTO) {
        return this.aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            // Without the multi-round chat license the request is forced into an isolated
            // conversation, overriding whatever the client sent; with the license the client's
            // flag is kept.
            if (!LicenseCheckHelper.supportMultiRoundChatFunction()) {
                requestDTO.setIsolatedConversation(true);
            }

            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            return Response.ok(this.chatService.previewLastQueryWithSubjectId(requestDTO.getSubjectId(),
                    requestDTO.getQueryId(), userAuthority, chatSessionId, requestDTO.isIsolatedConversation()));
        }, "subject preview error");
    }

    /**
     * Starts subject disambiguation for the given query through chatOperationService and returns a
     * bare success.
     */
    @PostMapping({"/subject/disambiguate"})
    public Response disambiguateSubject(HttpServletRequest request, @RequestBody QueryIdRequestDTO requestDTO) {
        return this.aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            this.chatOperationService.disambiguateSubject(requestDTO.getQueryId(), userAuthority, chatSessionId);
            return Response.success();
        }, "subject disambiguate error");
    }

    /**
     * Closes the chat session named by the request.
     */
    @PostMapping({"/close"})
    public Response closeSession(HttpServletRequest request) {
        return this.aiExceptionHandler.handleException(() -> {

            // The finally block runs BIThreadLocalCleaner.clean() whether closeSession returns or
            // throws, so thread-local state is cleared before any exception reaches
            // handleException.
            try {
                String chatSessionId = RequestUtils.getChatSessionId(request);
                this.sessionService.closeSession(chatSessionId);
                return Response.success();
            }finally {
                BIThreadLocalCleaner.clean();
            }
        }, "close session error");
    }

    /**
     * Applies a modified intent to charts of an existing query and returns the re-resolved charts.
     */
    @PostMapping({"/modify"})
    public Response modify(HttpServletRequest request) {
        return this.aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            String requestBody = RequestUtils.getRequestBody(request);
            AIConversationSessionController.ModifyRequestBean modifyRequestBean = JSONObject.parseObject(requestBody, AIConversationSessionController.ModifyRequestBean.class);
            // fastjson2 parseObject yields null when the body is null or empty; that case is
            // logged with the raw body and rethrown as a RuntimeException for handleException to
            // report.
            if (modifyRequestBean == null) {
                FineLoggerFactory.getLogger().error("requestBody not match: " + requestBody);
                throw new RuntimeException("ModifyRequestBean deserialize error");
            } else {
                // The intent arrives as an untyped object and is converted by
                // IntentionUtils.getIntention; the target chart type is then chosen by
                // chartTypeService from that intention with status INTENT_PASS.
                Object intent = modifyRequestBean.getIntent();
                Intention intention = IntentionUtils.getIntention(intent);
                ChartType chartType = chartTypeService.getChartType(IntentionStatus.INTENT_PASS, intention);
                // The query id and the chart ids from the body select which charts the service
                // modifies.
                List<AIResolvedChartDTO> resolvedCharts = this.chatOperationService.modify(
                        chartType, intention, chatSessionId, UserAuthorityUtil.constructUser(request), modifyRequestBean.getQueryId(), modifyRequestBean.getChartIds());
                return Response.ok(resolvedCharts);
            }
        }, "modify error");
    }

    /**
     * Drills down on a query's chart using the intent and chart type in the body and returns the
     * single resolved chart.
     */
    @PostMapping({"/drilldown"})
    public Response drilldown(HttpServletRequest request) {
        return this.aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            String requestBody = RequestUtils.getRequestBody(request);
            AIConversationSessionController.DrillDownRequestBean drillDownRequest = JSONObject.parseObject(requestBody, AIConversationSessionController.DrillDownRequestBean.class);
            Object intent = drillDownRequest.getIntent();
            Intention intention = IntentionUtils.getIntention(intent);
            // The chartType string is mapped with ChartType.valueOf, so it must equal a constant
            // name exactly; an unknown name throws IllegalArgumentException, which then reaches
            // handleException.
            AIResolvedChartDTO resolvedChart = this.chatOperationService.drillDown(
                    chatSessionId, drillDownRequest.getQueryId(), intention, ChartType.valueOf(drillDownRequest.getChartType()), UserAuthorityUtil.constructUser(request));
            return Response.ok(resolvedChart);
        }, "drilldown error");
    }

    /**
     * Runs attribution analysis triggered by a click, for the query id, query text and converted
     * intent in the body, and returns the service result directly.
     */
    @PostMapping({"/click/attribution"})
    public Response clickAttributionAnalyse(HttpServletRequest request) {
        return this.aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            String requestBody = RequestUtils.getRequestBody(request);
            AIConversationSessionController.ClickAttributionRequestBean clickAttributionRequest = JSONObject.parseObject(requestBody, AIConversationSessionController.ClickAttributionRequestBean.class);
            Object intent = clickAttributionRequest.getIntent();
            String queryId = clickAttributionRequest.getQueryId();
            String query = clickAttributionRequest.getQuery();
            Intention intention = IntentionUtils.getIntention(intent);
            return Response.ok(this.chatOperationService.clickAttributionAnalyse(
                    chatSessionId, queryId, query, intention, UserAuthorityUtil.constructUser(request)));
        }, "click attribution analyse error");
    }

    /**
     * Switches a chart of an existing query to another chart type, through DeferredResultExecutor.
     */
    @PostMapping({"/chart/change"})
    public DeferredResult<Response> changeChartType(HttpServletRequest request) {
        return DeferredResultExecutor.execute("/chart/change", () -> this.aiExceptionHandler.handleException(() -> {
                    String chatSessionId = RequestUtils.getChatSessionId(request);
                    String requestBody = RequestUtils.getRequestBody(request);
                    AIConversationSessionController.ChartChangeRequestBean chartChangeRequestBean = JSONObject.parseObject(requestBody, AIConversationSessionController.ChartChangeRequestBean.class);
                    // As in modify, a null or empty body yields a null bean, which is logged and
                    // turned into a RuntimeException.
                    if (chartChangeRequestBean == null) {
                        FineLoggerFactory.getLogger().error("requestBody not match: " + requestBody);
                        throw new RuntimeException("ChartChangeRequestBean deserialize error");
                    } else {
                        // Both status and chartType are enum names resolved with valueOf,
                        // case-sensitive; a null field throws NullPointerException and an unknown
                        // name throws IllegalArgumentException.
                        IntentionStatus status = IntentionStatus.valueOf(chartChangeRequestBean.getStatus());
                        ChartType chartType = ChartType.valueOf(chartChangeRequestBean.getChartType());
                        return Response.ok(this.chatOperationService.changeChartType(
                                chartType, chatSessionId, chartChangeRequestBean.getQueryId(), UserAuthorityUtil.constructUser(request), status, chartChangeRequestBean.getChartId()
                        ));
                    }
                }, "changeChartType error")
        );
    }

    /**
     * Turns a map of table id to fields into one AnalysisDimensionBean per entry, in the map's
     * iteration order, with the key as modelId and the list as fields; e.g. {t1: [a, b], t2: [c]}
     * gives two beans. An empty map gives an empty list, never null.
     */
    @NotNull
    private static List<AnalysisDimensionBean> getAnalysisDimensionBeans(Map<String, List<TableFieldDataBean>> analysisFields) {
        List<AIConversationSessionController.AnalysisDimensionBean> analysisDimensionBeans = new ArrayList<>();

        for (Map.Entry<String, List<TableFieldDataBean>> tableIdToFields : analysisFields.entrySet()) {
            AIConversationSessionController.AnalysisDimensionBean analysisDimensionBean = new AIConversationSessionController.AnalysisDimensionBean();
            analysisDimensionBean.setModelId(tableIdToFields.getKey());
            analysisDimensionBean.setFields(tableIdToFields.getValue());
            analysisDimensionBeans.add(analysisDimensionBean);
        }

        return analysisDimensionBeans;
    }

    /**
     * Regenerates the answer of an earlier query from its query id, query type, sentence and
     * isolation flag, returning a new AIChatResultDTO.
     */
    @PostMapping({"/copilot/regenerate"})
    public Response regenerate(HttpServletRequest request, @RequestBody ChatRequestDTO requestDTO) {
        return this.aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            AIChatResultDTO aiResolvedDTO = this.chatService.regenerate(requestDTO.getQueryId(), requestDTO.getQueryType(), requestDTO.getSentence(), chatSessionId, userAuthority, requestDTO.isIsolatedConversation());
            return Response.ok(aiResolvedDTO);
        }, "copilot regenerate error");
    }

    /**
     * Recommends subject cards for the session; handleExceptionDefault receives a supplier of an
     * ok response with an empty list as its alternative result.
     */
    @GetMapping({"/cards/recommend"})
    public Response recommendSubjectCards(HttpServletRequest request) {
        return this.aiExceptionHandler.handleExceptionDefault(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            return Response.ok(this.cardRecommendService.recommendCards(chatSessionId));
        }, () -> {
            return Response.ok(new ArrayList<>());
        }, "recommendSubjectCards error");
    }

    /**
     * Suggests follow-up questions for an interpretation result of an earlier query.
     */
    @PostMapping({"/result/analysis/recommend"})
    public Response getInterpretRecommendQuestions(HttpServletRequest request) {
        return this.aiExceptionHandler.handleExceptionDefault(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            String requestBody = RequestUtils.getRequestBody(request);
            AIConversationSessionController.InterpretRecommendRequestBean interpretRecommendRequest = JSONObject.parseObject(requestBody, AIConversationSessionController.InterpretRecommendRequestBean.class);
            // The service's recommendations are cut to the first three in order and each wrapped
            // as a simple QuerySentence; e.g. five recommendations give three sentences, two give
            // two.
            List<QuerySentence> recommendQuestions = this.cardRecommendService.recommendInterpretQuestions(UserAuthorityUtil.constructUser(request), interpretRecommendRequest.getQueryId(), interpretRecommendRequest.getQuery(), chatSessionId, interpretRecommendRequest.getInterpretResult()).stream().limit(3L).map(QuerySentence::createSimpleSentence).collect(Collectors.toList());
            AIConversationSessionController.InterpretRecommendResponseBean responseBean = new AIConversationSessionController.InterpretRecommendResponseBean(recommendQuestions);
            return Response.ok(responseBean);
        }, () -> {
            return Response.ok(null);
        }, "recommend interpret error");
    }

    /**
     * Fetches the historical query condition used for prediction, from the intent and model id in
     * the body; the result is serialized with RequestUtils.toJSON before being placed in the
     * response.
     */
    @PostMapping({"/predict/history/query"})
    public Response getPredictHistoryQueryCondition(HttpServletRequest request) {
        return this.aiExceptionHandler.handleExceptionDefault(() -> {
            String requestBody = RequestUtils.getRequestBody(request);
            String chatSessionId = RequestUtils.getChatSessionId(request);
            AIConversationSessionController.HistoryPretrainingBean requestBean = JSONObject.parseObject(requestBody, AIConversationSessionController.HistoryPretrainingBean.class);
            AIChatResultDTO historyCondition = this.chatService.getHistoryConditionForPrediction(requestBean.getIntent(), chatSessionId, requestBean.getModelId(), UserAuthorityUtil.constructUser(request));
            return Response.ok(RequestUtils.toJSON(historyCondition));
        }, () -> {
            return Response.ok(null);
        }, "predict data error");
    }

    /**
     * Lists the session's subject disambiguation records; the alternative supplier gives ok(false)
     * rather than an empty list.
     */
    @GetMapping({"/subject/disambiguate"})
    public Response getSubjectDisambiguateBeans(HttpServletRequest request) {
        return this.aiExceptionHandler.handleExceptionDefault(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            return Response.ok(this.chatService.getSubjectDisambiguation(chatSessionId));
        }, () -> {
            return Response.ok(false);
        }, "get subject disambiguate error");
    }

    /**
     * Deletes subject disambiguation records supplied by the client.
     */
    @PostMapping({"/subject/disambiguate/delete"})
    public Response deleteSubjectDisambiguateBeans(HttpServletRequest request) {
        return this.aiExceptionHandler.handleExceptionDefault(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            SubjectDisambiguateBean requestBean = parseRequestBody(request, SubjectDisambiguateBean.class);
            String userId = UserAuthorityUtil.constructUser(request).getUserId();
            // Each record's userId is overwritten with the current user's id before deletion, so
            // userId values in the body never reach the service.
            requestBean.getSubjectSentenceDisambiguationBeans().forEach(bean -> bean.setUserId(userId));
            this.chatService.deleteSubjectDisambiguation(requestBean.getSubjectSentenceDisambiguationBeans(), chatSessionId);
            return Response.success();
        }, () -> {
            return Response.ok(false);
        }, "delete subject disambiguate error");
    }

    /**
     * Marks the subject disambiguation snapshot of the given query as confirmed in session
     * history, without running disambiguation itself.
     */
    @PostMapping({"/subject/disambiguate/skip"})
    public Response skipSubjectDisambiguate(HttpServletRequest request, @RequestBody QueryIdRequestDTO requestDTO) {
        return this.aiExceptionHandler.handleExceptionDefault(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            this.sessionHistoryService.confirmSubjectDisambiguationSnapshot(chatSessionId, requestDTO.getQueryId());
            return Response.success();
        }, () -> {
            return Response.ok(false);
        }, "skip subject disambiguate error");
    }

    /**
     * Stores the client's disambiguation choices for a query; unlike /chart/refresh it returns
     * only success, not re-resolved charts.
     */
    @PostMapping({"/disambiguate"})
    public Response disambiguate(HttpServletRequest request) {
        return this.aiExceptionHandler.handleExceptionDefault(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            DisambiguateBean requestBean = parseRequestBody(request, DisambiguateBean.class);
            this.chatService.disambiguate(requestBean.getQueryId(), requestBean.getDisambiguationBeanList(), chatSessionId, UserAuthorityUtil.constructUser(request));
            return Response.success();
        }, () -> {
            return Response.ok(false);
        }, "disambiguate error");
    }

    /**
     * Deletes disambiguation records; as with subject records, each bean is stamped with the
     * current user's id first.
     */
    @PostMapping({"/disambiguate/delete"})
    public Response deleteDisambiguateBeans(HttpServletRequest request) {
        return this.aiExceptionHandler.handleExceptionDefault(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            DisambiguateBean requestBean = parseRequestBody(request, DisambiguateBean.class);
            String userId = UserAuthorityUtil.constructUser(request).getUserId();
            requestBean.getDisambiguationBeanList().forEach(bean -> bean.setUserId(userId));
            this.chatService.deleteDisambiguation(requestBean.getDisambiguationBeanList(), chatSessionId);
            return Response.success();
        }, () -> {
            return Response.ok(false);
        }, "delete  error");
    }

    /**
     * Returns the session's disambiguation records, with an empty-list alternative supplier.
     */
    @GetMapping({"/disambiguate"})
    public Response getDisambiguation(HttpServletRequest request) {
        return this.aiExceptionHandler.handleExceptionDefault(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            return Response.ok(this.chatService.getDisambiguation(chatSessionId));
        }, () -> {
            return Response.ok(new ArrayList<>());
        }, "get disambiguation error");
    }

    /**
     * Segments the input sentence for the conversation function and returns the service result.
     */
    @PostMapping({"/input/cut"})
    public Response cut(HttpServletRequest request) {
        return this.aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            String requestBody = RequestUtils.getRequestBody(request);
            // The body is read with ModelUtils.readMapperValue into a CutRequestDTO.
            CutRequestDTO cutRequestDTO = ModelUtils.readMapperValue(requestBody, CutRequestDTO.class);
            QuerySentence querySentence = cutRequestDTO.getQuerySentence();
            // The sentence first goes through ConversationSubjectUtil.replaceSubjectIdIfNeed; the
            // quoted content is passed along with AIFunction.CONVERSATION.
            return Response.ok(this.inputService.cut(ConversationSubjectUtil.replaceSubjectIdIfNeed(querySentence), chatSessionId, AIFunction.CONVERSATION, cutRequestDTO.getQuotedContent()));
        }, "cut error");
    }

    /**
     * Sets the session's conversation mode from the conversationMode string in the body and
     * returns success.
     */
    @PostMapping({"/mode/set"})
    public Response SetConversationMode(HttpServletRequest request) {
        return this.aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            String requestBody = RequestUtils.getRequestBody(request);
            AIConversationSessionController.ConversationModeDTO conversationModeDTO = ModelUtils.readMapperValue(requestBody, AIConversationSessionController.ConversationModeDTO.class);
            this.chatService.setConversationMode(chatSessionId, conversationModeDTO.getConversationMode());
            return Response.success();
        }, "set conversation mode error");
    }

    /**
     * Exports a query's widget for the session, passing the raw request and response to the export
     * service with the operation id and optional base64 content.
     */
    @PostMapping({"/export"})
    public Response export(HttpServletRequest request, HttpServletResponse response) {
        return this.aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            String requestBody = RequestUtils.getRequestBody(request);
            AIConversationSessionController.ExportRequestBean exportRequestBean = ModelUtils.readMapperValue(requestBody, AIConversationSessionController.ExportRequestBean.class);

            try {
                this.widgetExportService.export(chatSessionId, exportRequestBean.getQueryId(), exportRequestBean.getBase64(), exportRequestBean.getOperationId(), request, response);
                return Response.success();
            } catch (IOException e) {
                FineLoggerFactory.getLogger().error("export error", e);
                throw new RuntimeException(e);
            }
        }, "export error");
    }

    /**
     * Writes the export identified by operationId to the response; it needs no session id or user.
     */
    @GetMapping({"/export/download/{operationId}"})
    public Response downloadExport(HttpServletResponse response, @PathVariable("operationId") String operationId) {
        return this.aiExceptionHandler.handleException(() -> {
            try {
                this.widgetExportService.downloadExport(response, operationId);
                return Response.success();
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("download export file error", e);
                throw new RuntimeException(e);
            }
        }, "download export file error");
    }

    /**
     * Asks the copilot service for a rewritten version of the query sentence in the body, for this
     * session and user.
     */
    @PostMapping({"/copilot/rewrite"})
    public Response rewrite(HttpServletRequest request) {
        return this.aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            String requestBody = RequestUtils.getRequestBody(request);
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            AIConversationSessionController.RewriteRequestBean rewriteRequestBean = ModelUtils.readMapperValue(requestBody, AIConversationSessionController.RewriteRequestBean.class);
            return Response.ok(this.conversationCopilotService.getRewriteQuery(rewriteRequestBean.getQuery(), chatSessionId, userAuthority));
        }, "copilot rewrite error");
    }

    /**
     * Sorts a table chart as described by the SortTableRequestDTO bound by Spring and returns the
     * service result.
     */
    @PostMapping({"chart/table/sort"})
    public Response sortChartTable(HttpServletRequest request, @RequestBody SortTableRequestDTO sortTableRequestDTO) {
        return this.aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            return Response.ok(this.chatOperationService.sort(chatSessionId, userAuthority, sortTableRequestDTO));
        }, "sort table error");
    }

    /**
     * Returns one page of a table chart's data; pageNumber is an int, so it binds as 0 when absent
     * from the body, and chartId may be null.
     */
    @PostMapping({"chart/table/page"})
    public Response getTablePageData(HttpServletRequest request) {
        return this.aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            String requestBody = RequestUtils.getRequestBody(request);
            AIConversationSessionController.TablePageRequestBean tablePageRequestBean = ModelUtils.readMapperValue(requestBody, AIConversationSessionController.TablePageRequestBean.class);
            return Response.ok(this.chatOperationService.getPageData(chatSessionId, tablePageRequestBean.getQueryId(), tablePageRequestBean.getPageNumber(), tablePageRequestBean.getChartId(), userAuthority));
        }, "get table page data error");
    }

    /**
     * Saves the listed queries' charts as a report and returns the resulting subject id wrapped in
     * SubjectIdResponseBean; screenWidth and screenHeight arrive as 0 when missing from the body.
     */
    @PostMapping({"/report/save"})
    public Response saveAsReport(HttpServletRequest request) {
        return this.aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            String requestBody = RequestUtils.getRequestBody(request);
            AIConversationSessionController.SaveAsReportRequestBean saveAsReportRequestBean = ModelUtils.readMapperValue(requestBody, AIConversationSessionController.SaveAsReportRequestBean.class);
            String subjectId = this.chatOperationService.saveAsReport(saveAsReportRequestBean.getQueryIdList(), chatSessionId, saveAsReportRequestBean.getFolderId(), saveAsReportRequestBean.getNewSubjectName(), UserAuthorityUtil.constructUser(request), saveAsReportRequestBean.getScreenWidth(), saveAsReportRequestBean.getScreenHeight(), saveAsReportRequestBean.getSubjectId());
            AIConversationSessionController.SubjectIdResponseBean subjectIdResponseBean = new AIConversationSessionController.SubjectIdResponseBean();
            subjectIdResponseBean.setSubjectId(subjectId);
            return Response.ok(subjectIdResponseBean);
        }, "save as report error");
    }

    /**
     * Saves the session as a subject in the given folder with the given name and returns its id in
     * SubjectIdResponseBean; it reports failures with the same message as the report save.
     */
    @PostMapping({"/subject/save"})
    public Response saveSubject(HttpServletRequest request) {
        return this.aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            String requestBody = RequestUtils.getRequestBody(request);
            AIConversationSessionController.SaveSubjectRequestBean saveSubjectRequestBean = ModelUtils.readMapperValue(requestBody, AIConversationSessionController.SaveSubjectRequestBean.class);
            String subjectId = this.chatOperationService.saveSubject(saveSubjectRequestBean.getFolderId(), saveSubjectRequestBean.getSubjectName(), UserAuthorityUtil.constructUser(request), chatSessionId);
            AIConversationSessionController.SubjectIdResponseBean subjectIdResponseBean = new AIConversationSessionController.SubjectIdResponseBean();
            subjectIdResponseBean.setSubjectId(subjectId);
            return Response.ok(subjectIdResponseBean);
        }, "save as report error");
    }

    /**
     * Looks up enum values of a subject's dimension field, with an optional keyword; a null result
     * from the service becomes an empty list through ListUtils.emptyIfNull.
     */
    @PostMapping({"/subject/dimension/enum"})
    public Response getSubjectDimensionEnum(@RequestBody SubjectDimensionEnumRequestBean subjectDimensionEnumRequestBean, HttpServletRequest request) {
        return this.aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            List<Object> subjectDimensionEnum = this.sessionService.getSubjectDimensionEnum(chatSessionId, subjectDimensionEnumRequestBean.getSubjectId(), subjectDimensionEnumRequestBean.getTableId(), subjectDimensionEnumRequestBean.getFieldId(), subjectDimensionEnumRequestBean.getKeyword(), userAuthority);
            return Response.ok(ListUtils.emptyIfNull(subjectDimensionEnum));
        }, "get subject dimension enum error");
    }

    /**
     * Returns the ids of the subject's dimension fields that have data for this session; subjectId
     * comes from the query string.
     */
    @GetMapping({"/subject/dimension/field/ids"})
    public Response getSubjectDimensionFieldIdsWithData(@RequestParam String subjectId, HttpServletRequest request) {
        return this.aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            Set<String> fieldIds = this.sessionService.getDimensionFieldIdsWithData(chatSessionId, subjectId);
            return Response.ok(fieldIds);
        }, "get subject dimension field ids with data error");
    }

    /**
     * Lists the queries recorded in this session.
     */
    @GetMapping({"/queries"})
    public Response getQueries(HttpServletRequest request) {
        return this.aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            return Response.ok(this.chatOperationService.getSessionQuery(chatSessionId));
        }, "get queries error");
    }

    /**
     * Returns the calculated data of one query, chosen by the queryId in the query string.
     */
    @GetMapping({"/query/data"})
    public Response getQueryData(@RequestParam String queryId, HttpServletRequest request) {
        return this.aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            return Response.ok(this.calculationService.getDataFromQueryId(queryId, chatSessionId, UserAuthorityUtil.constructUser(request)));
        }, "get query data error");
    }

    /**
     * Asks calculationService to predict predictCount values for a query's chart; an absent
     * predictCount binds as 0.
     */
    @PostMapping({"/predict/data"})
    public Response getPredictData(@RequestBody PredictionRequestBean predictionRequestBean, HttpServletRequest request) {
        return this.aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            PredictDataDTO predictDataDTO = this.calculationService.predict(predictionRequestBean.getQueryId(), predictionRequestBean.getPredictCount(), predictionRequestBean.getChartId(), chatSessionId, UserAuthorityUtil.constructUser(request));
            return Response.ok(predictDataDTO);
        }, "predict data error");
    }

    /**
     * Computes attribution tables for a query through DeferredResultExecutor, labelled
     * /attribution/tables.
     */
    @PostMapping({"/dimension/attribution/tables"})
    public DeferredResult<Response> getAttributionTables(HttpServletRequest request, @RequestBody QueryIdRequestDTO queryIdRequestDTO) {
        return DeferredResultExecutor.execute("/attribution/tables", () -> this.aiExceptionHandler.handleException(() -> {
                    String chatSessionId = RequestUtils.getChatSessionId(request);
                    UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
                    AttributionSortedTablesDTO attributionTables = this.attributionCalculationService.getAttributionTables(queryIdRequestDTO.getQueryId(), chatSessionId, userAuthority);
                    return Response.ok(attributionTables);
                }, "get attribution tables error")
        );
    }

    /**
     * Same flow as /dimension/attribution/tables, but calls the combined-dimension variant.
     */
    @PostMapping({"/combined/dimension/attribution/tables"})
    public DeferredResult<Response> getCombinedAttributionTables(HttpServletRequest request, @RequestBody QueryIdRequestDTO queryIdRequestDTO) {
        return DeferredResultExecutor.execute("/combined/dimension/attribution/tables", () -> this.aiExceptionHandler.handleException(() -> {
                    String chatSessionId = RequestUtils.getChatSessionId(request);
                    UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
                    AttributionSortedTablesDTO attributionTables = this.attributionCalculationService.getCombinedDimensionAttributionTables(queryIdRequestDTO.getQueryId(), chatSessionId, userAuthority);
                    return Response.ok(attributionTables);
                }, "get attribution tables error")
        );
    }

    /**
     * Metric decomposition attribution, choosing one of three service calls by which optional
     * fields are set.
     */
    @PostMapping({"/decomposition/attribution"})
    public DeferredResult<Response> getDecompositionAttribution(HttpServletRequest request, @RequestBody AttributionDecompositionDTO attributionDecompositionDTO) {
        return DeferredResultExecutor.execute("/decomposition/attribution", () -> this.aiExceptionHandler.handleException(() -> {
                    String chatSessionId = RequestUtils.getChatSessionId(request);
                    UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
                    // Neither metricId nor intent: decomposition of the query's main metric.
                    if (attributionDecompositionDTO.getMetricId() == null && attributionDecompositionDTO.getIntent() == null) {
                        return Response.ok(this.metricDecompositionCalculationService.getMainMetricDecompositionAttribution(attributionDecompositionDTO.getQueryId(), chatSessionId, userAuthority));
                    } else if (attributionDecompositionDTO.getIntent() != null) {
                        return Response.ok(this.metricDecompositionCalculationService.getMainMetricDecompositionAttributionByIntention(attributionDecompositionDTO.getQueryId(), chatSessionId, userAuthority, IntentionUtils.getIntention(attributionDecompositionDTO.getIntent())));
                    } else {
                        return Response.ok(this.metricDecompositionCalculationService.getMetricDecompositionAttribution(attributionDecompositionDTO.getMetricId(), attributionDecompositionDTO.getQueryId(), chatSessionId, userAuthority));
                    }
                }, "get decomposition attribution error")
        );
    }

    /**
     * Shared parser for endpoints that read the raw body: reads it through RequestUtils, maps it
     * with ModelUtils.mapper and wraps IOException in a RuntimeException naming the target class,
     * e.g. Failed to parse request body to DisambiguateBean.
     */
    private static <T> T parseRequestBody(HttpServletRequest request, Class<T> clazz) {
        try {
            String requestBody = RequestUtils.getRequestBody(request);
            return ModelUtils.mapper.readValue(requestBody, clazz);
        } catch (IOException e) {
            throw new RuntimeException("Failed to parse request body to " + clazz.getSimpleName(), e);
        }
    }

    @Data
    public static class QueryIdRequestDTO {
        private String queryId;

        public QueryIdRequestDTO(String queryId) {
            this.queryId = queryId;
        }

        public QueryIdRequestDTO() {
        }
    }

    /**
     * The optional metricId and intent decide the branch taken in getDecompositionAttribution;
     * both may be null.
     */
    @Data
    public static class AttributionDecompositionDTO {
        private String queryId;
        @Nullable
        private String metricId;
        @Nullable
        private Object intent;

        public AttributionDecompositionDTO() {
        }
    }

    /**
     * Lombok names the accessors of the boolean field isDesc as isDesc() and setDesc(...).
     */
    @Data
    public static class AttributionTableRequestDTO {
        private String queryId;
        private boolean isDesc;

        public AttributionTableRequestDTO() {
        }
    }

    /**
     * Response wrapper carrying the subject id returned by both save endpoints.
     */
    @Data
    private static class SubjectIdResponseBean {
        private String subjectId;

        public SubjectIdResponseBean() {
        }
    }

    /**
     * Body of /subject/save: target folder and subject name.
     */
    @Data
    private static class SaveSubjectRequestBean {
        private String folderId;
        private String subjectName;

        public SaveSubjectRequestBean() {
        }
    }

    /**
     * Body of /report/save; the int screen sizes default to 0 when missing.
     */
    @Data
    private static class SaveAsReportRequestBean {
        private List<String> queryIdList;
        private String subjectId;
        private String folderId;
        private String newSubjectName;
        private int screenWidth;
        private int screenHeight;

        public SaveAsReportRequestBean() {
        }
    }

    /**
     * Body of chart/table/page; chartId may be null.
     */
    @Data
    private static class TablePageRequestBean {
        private String queryId;
        private int pageNumber;
        @Nullable
        private String chartId;

        public TablePageRequestBean() {
        }
    }

    /**
     * Body of /export; base64 may be null.
     */
    @Data
    private static class ExportRequestBean {
        private String queryId;
        private String operationId;
        @Nullable
        private String base64;

        public ExportRequestBean() {
        }

    }

    /**
     * Body of /copilot/rewrite, holding the sentence to rewrite.
     */
    @Data
    private static class RewriteRequestBean {
        private QuerySentence query;

        public RewriteRequestBean() {
        }
    }

    /**
     * Body of /mode/set; conversationMode reaches the service as a raw string.
     */
    @Data
    private static class ConversationModeDTO {
        private String conversationMode;

        public ConversationModeDTO() {
        }
    }

    /**
     * Body shared by /chart/refresh, /disambiguate and /disambiguate/delete; chartTypes is read
     * only by /chart/refresh.
     */
    @Data
    private static class DisambiguateBean {
        private String queryId;
        private List<ChartType> chartTypes;
        private List<DisambiguationBean> disambiguationBeanList;

        public DisambiguateBean() {
        }
    }

    /**
     * Body of /predict/history/query; intent reaches the service without conversion.
     */
    @Data
    public static class HistoryPretrainingBean {
        private String modelId;
        private Object intent;

        public HistoryPretrainingBean() {
        }
    }

    /**
     * Response of /result/analysis/recommend, built by the controller, so it has only the one-arg
     * constructor.
     */
    @Data
    private static class InterpretRecommendResponseBean {
        private List<QuerySentence> recommendQuestions;

        public InterpretRecommendResponseBean(List<QuerySentence> recommendQuestions) {
            this.recommendQuestions = recommendQuestions;
        }
    }

    /**
     * Body of /result/analysis/recommend: query id, query text and interpretation result.
     */
    @Data
    private static class InterpretRecommendRequestBean {
        private String queryId;
        private String query;
        private String interpretResult;

        public InterpretRecommendRequestBean() {
        }
    }

    /**
     * Body of /predict/data; chartId may be null.
     */
    @Data
    private static class PredictionRequestBean {
        private String queryId;
        private int predictCount;
        @Nullable
        private String chartId;

        public PredictionRequestBean() {
        }
    }

    /**
     * Body of /click/attribution; intent is converted by IntentionUtils before use.
     */
    @Data
    private static class ClickAttributionRequestBean {
        private Object intent;
        private String queryId;
        private String query;

        public ClickAttributionRequestBean() {
        }
    }

    /**
     * Body of /chart/change; chartType and status hold enum constant names.
     */
    @Data
    private static class ChartChangeRequestBean {
        private String chartType;
        private String status;
        private String queryId;
        private String chartId;

        public ChartChangeRequestBean() {
        }

    }

    /**
     * Body of /drilldown; chartType holds a ChartType constant name.
     */
    @Data
    private static class DrillDownRequestBean {
        private Object intent;
        private String queryId;
        private String chartType;

        public DrillDownRequestBean() {
        }
    }

    /**
     * Body of /modify; intent is converted to an Intention before use.
     */
    @Data
    private static class ModifyRequestBean {
        private Object intent;
        private String chartType;
        private String queryId;
        private List<String> chartIds;//ChartIds which need to be modified

        public ModifyRequestBean() {
        }
    }

    /**
     * Body of /subject/dimension/enum; keyword may be null.
     */
    @Data
    private static class SubjectDimensionEnumRequestBean {
        private String subjectId;
        private String tableId;
        private String fieldId;
        @Nullable
        private String keyword;

        public SubjectDimensionEnumRequestBean() {
        }
    }

    /**
     * One table's fields, built by getAnalysisDimensionBeans with the table id as modelId.
     */
    @Data
    private static class AnalysisDimensionBean {
        private String modelId;
        private List<TableFieldDataBean> fields;

        public AnalysisDimensionBean() {
        }

    }

    /**
     * Body of /subject/disambiguate/delete; only the bean list is read, and the controller
     * replaces each entry's userId.
     */
    @Data
    private static class SubjectDisambiguateBean {
        private String userId;
        private String tagId;
        private List<SubjectSentenceDisambiguationBean> subjectSentenceDisambiguationBeans;

        public SubjectDisambiguateBean() {
        }
    }
}
