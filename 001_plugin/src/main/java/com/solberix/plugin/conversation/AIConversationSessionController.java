/*
 * Serves the HTTP API of a conversational analysis session under /ai/conversation/session. It
 * binds a session to a subject or tag, chats, changes charts, resolves ambiguity, recommends
 * questions, predicts, exports, saves reports and computes attribution. Nearly every handler reads
 * the chat session id from the request and usually builds the caller's UserAuthority. It then
 * parses its input, hands both to one of the service fields and wraps the result in Response.ok.
 * Every handler except preChat runs its work inside an ExceptionHandler wrapper, and the slower
 * ones also go through DeferredResultExecutor and return a DeferredResult. Nested Lombok beans
 * carry the request and response bodies.
 */
package com.solberix.plugin.conversation;

import com.alibaba.fastjson2.JSONObject;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.annotation.ConversationVisitRefer;
import com.solberix.plugin.conversation.async.DeferredResultExecutor;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldDataBean;
import com.solberix.plugin.conversation.chat.ConversationQueryType;
import com.solberix.plugin.conversation.chat.ResponseStrategy;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.SessionDTO;
import com.solberix.plugin.conversation.dto.attribution.AttributionSortedTablesDTO;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.ChatRequestDTO;
import com.solberix.plugin.conversation.dto.chat.ChatWithSubjectRequestDTO;
import com.solberix.plugin.conversation.dto.chat.PredictDataDTO;
import com.solberix.plugin.conversation.dto.chat.SortTableRequestDTO;
import com.solberix.plugin.conversation.error.ConversationWebError;
import com.solberix.plugin.conversation.exception.ConversationRequestTimeoutException;
import com.solberix.plugin.conversation.exception.PreChatResponseInvalidException;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.lic.LicenseCheckHelper;
import com.solberix.plugin.conversation.model.ModelUtils;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.intent.IntentionUtils;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.service.AttributionCalculationService;
import com.solberix.plugin.conversation.service.CardRecommendService;
import com.solberix.plugin.conversation.service.ChatOperationService;
import com.solberix.plugin.conversation.service.ChatService;
import com.solberix.plugin.conversation.service.ConversationCalculationService;
import com.solberix.plugin.conversation.service.ConversationCopilotService;
import com.solberix.plugin.conversation.service.ConversationInputService;
import com.solberix.plugin.conversation.service.ConversationSessionService;
import com.solberix.plugin.conversation.service.MetricDecompositionCalculationService;
import com.solberix.plugin.conversation.service.WidgetExportService;
import com.solberix.plugin.conversation.session.BIThreadLocalCleaner;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.util.ChartTypeUtil;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.conversation.util.RequestUtils;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.fr.decision.webservice.Response;
import com.fr.log.FineLoggerFactory;
import com.fr.third.apache.logging.log4j.util.Strings;
import com.fr.third.org.apache.commons.lang3.StringUtils;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PathVariable;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RequestParam;
import com.fr.third.springframework.web.bind.annotation.RestController;
import com.fr.third.springframework.web.context.request.async.DeferredResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.collections4.ListUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds no per-request state in fields; each handler takes its session id and user from the
 * HttpServletRequest it is given, so the only shared state is the service references below.
 */
@RestController
@ConversationVisitRefer(refer = "plugin-bi-intelligent-qa")
@RequestMapping("/ai/conversation/session")
public class AIConversationSessionController {

    /**
     * Each service is looked up from ConversationContext once, when the controller is constructed,
     * and the final field then keeps that same reference for every request.
     */
    private final ChatService chatService = ConversationContext.getBean(ChatService.class);
    private final ConversationSessionService sessionService = ConversationContext.getBean(ConversationSessionService.class);
    private final ConversationInputService inputService = ConversationContext.getBean(ConversationInputService.class);
    private final CardRecommendService cardRecommendService = ConversationContext.getBean(CardRecommendService.class);
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
    private final ConversationCopilotService conversationCopilotService = ConversationContext.getBean(ConversationCopilotService.class);
    private final ChatOperationService chatOperationService = ConversationContext.getBean(ChatOperationService.class);
    private final ConversationCalculationService calculationService = ConversationContext.getBean(ConversationCalculationService.class);
    private final WidgetExportService widgetExportService = ConversationContext.getBean(WidgetExportService.class);

    /**
     * Used only by the two attribution-table endpoints, for the plain and the combined-dimension
     * tables.
     */
    private final AttributionCalculationService attributionCalculationService = ConversationContext.getBean(AttributionCalculationService.class);

    /**
     * Used only by the decomposition endpoint, which picks one of its three methods from the
     * optional fields of the request.
     */
    private final MetricDecompositionCalculationService metricDecompositionCalculationService = ConversationContext.getBean(MetricDecompositionCalculationService.class);


    /**
     * Points the caller's chat session at a subject and answers with the resulting SessionDTO. It
     * returns a DeferredResult from DeferredResultExecutor, which Spring MVC completes once the
     * executor sets its value, rather than a Response built on the calling thread.
     */
    @PostMapping("/refresh/subject/{subjectId}")
    public DeferredResult<Response> refreshSessionBySubjectId(
            HttpServletRequest request,
            @PathVariable String subjectId
    ) {
        // The label handed to the executor carries the concrete id, e.g. subjectId "s1" gives
        // "/refresh/subject/s1".
        String path = String.format("/refresh/subject/%s", subjectId);
        return DeferredResultExecutor.execute(path, () -> aiExceptionHandler.handleException(() -> {
            // The session id and the user are read inside the deferred lambda, from the request
            // object the lambda captured, so both come from the same request whichever thread runs
            // it.
            String chatSessionId = RequestUtils.getChatSessionId(request);
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            SessionDTO sessionDTO = sessionService.refreshSessionBySubjectId(
                            chatSessionId,
                            subjectId,
                            userAuthority
            );
            return Response.ok(sessionDTO);
        }, "refresh session by subject id failed"));
    }

    /**
     * Same flow as the subject refresh, but keyed by a tag id and delegated to
     * refreshSessionByTagId.
     */
    @PostMapping("/refresh/tag/{tagId}")
    public DeferredResult<Response> refreshSessionByTagId(
            HttpServletRequest request,
            @PathVariable String tagId
    ) {
        // For tagId "t1" the executor label is "/refresh/tag/t1".
        String path = String.format("/refresh/tag/%s", tagId);
        return DeferredResultExecutor.execute(path, () -> aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            SessionDTO sessionDTO = sessionService.refreshSessionByTagId(
                            chatSessionId,
                            tagId,
                            userAuthority
            );
            return Response.ok(sessionDTO);
        }, "refresh session by tag id failed"));
    }

    /**
     * Synchronous and outside the ExceptionHandler wrapper. It has its own error mapping: timeout
     * and invalid-response exceptions give code "7003" with the exception's message, and any other
     * exception gives the fixed PRECHAT_RESPONSE_INVALID_ERROR response. Every failure is logged
     * before it is answered.
     */
    @PostMapping("/prechat")
    public Response preChat(
            HttpServletRequest request,
            @RequestBody ChatRequestDTO requestDTO
    ) {
        try {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            // The service returns a ChatRequestDTO built from the incoming one, and that DTO is
            // sent back as the response body.
            ChatRequestDTO modifiedRequestDTO = chatService.preChat(chatSessionId, requestDTO);
            return Response.ok(modifiedRequestDTO);
        } catch (ConversationRequestTimeoutException | PreChatResponseInvalidException e) {
            FineLoggerFactory.getLogger().error("pre chat error:", e);
            return Response.error("7003",  e.getMessage());
        } catch (Exception e) {
            // Reached only for exceptions not caught by the multi-catch above; the caller gets the
            // constant error response instead of the exception's text.
            FineLoggerFactory.getLogger().error("pre chat error:", e);
            return ConversationWebError.PRECHAT_RESPONSE_INVALID_ERROR;
        }
    }

    /**
     * Routes a question down one of three paths, tested in order. A Knowledge query type goes to
     * knowledgeQuery; otherwise a preview flag goes to preview; otherwise the full chat call runs
     * with a response strategy. Runs deferred through DeferredResultExecutor.
     */
    @PostMapping("/chat")
    public DeferredResult<Response> chat(
            HttpServletRequest request,
            @RequestBody ChatRequestDTO requestDTO
    ) {
        return DeferredResultExecutor.execute("/chat", () ->  aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // Enum valueOf requires an exact constant name. A queryType that matches no constant
            // throws IllegalArgumentException, and a null one throws NullPointerException, inside
            // the wrapper before any service is called.
            if (ConversationQueryType.valueOf(requestDTO.getQueryType()) == ConversationQueryType.Knowledge) {
                // Knowledge queries use only the user name and the sentence; the preview flag,
                // query id and strategy are not read on this path.
                return Response.ok(chatService.knowledgeQuery(chatSessionId, userAuthority.getUserName(), requestDTO.getSentence()));
            }
            if (requestDTO.isPreview()) {
                // Preview passes the requested chart type and skips the query type, query id,
                // isolation flag and response strategy.
                return Response.ok(chatService.preview(requestDTO.getSentence(), chatSessionId, userAuthority, requestDTO.getChartType()));
            }
            // StringUtils.isEmpty treats both null and "" as empty, so either falls back to
            // DEFAULT. A value such as "  " is not empty and goes to valueOf, which accepts only
            // an exact constant name.
            ResponseStrategy responseStrategy =
                    StringUtils.isEmpty(requestDTO.getResponseStrategy())
                            ? ResponseStrategy.DEFAULT
                            : ResponseStrategy.valueOf(requestDTO.getResponseStrategy());
            // Only this path forwards the isolation flag and the chosen strategy, together with
            // the query type and query id.
            AIChatResultDTO chartResult = chatService.chat(requestDTO.getQueryType(),
                    requestDTO.getQueryId(),
                    requestDTO.getSentence(),
                    chatSessionId,
                    userAuthority,
                    requestDTO.isIsolatedConversation(),
                    responseStrategy
            );
            return Response.ok(chartResult);
        }, "chat error"));
    }

    @PostMapping("/chart/refresh")
    public Response refreshChart(
            HttpServletRequest request
    ){
        return aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            // The same DisambiguateBean shape also serves /disambiguate and /disambiguate/delete;
            // chartTypes is read only here.
            DisambiguateBean requestBean = parseRequestBody(request, DisambiguateBean.class);
            AIChatResultDTO aiChatResultDTO = chatService.refreshChart(
                    requestBean.getQueryId(),
                    requestBean.getDisambiguationBeanList(),
                    chatSessionId,
                    UserAuthorityUtil.constructUser(request),
                    requestBean.getChartTypes()
            );
            return Response.ok(aiChatResultDTO);
        }, "chat error");
    }

    /**
     * Previews the session's query against a given subject id. Runs synchronously inside the
     * ExceptionHandler wrapper.
     */
    @PostMapping("/subject/preview")
    public Response subjectChat(
            HttpServletRequest request,
            @RequestBody ChatWithSubjectRequestDTO requestDTO
    ){
        return aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            // When the license does not support multi-round chat, the request is forced into
            // isolated mode before the flag is read below, so in that case the service always
            // receives true whatever the client sent.
            if (!LicenseCheckHelper.supportMultiRoundChatFunction()) {
                requestDTO.setIsolatedConversation(true);
            }
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            return Response.ok(chatService.previewLastQueryWithSubjectId(
                    requestDTO.getSubjectId(),
                    requestDTO.getQueryId(),
                    userAuthority,
                    chatSessionId,
                    requestDTO.isIsolatedConversation()
            ));
        }, "subject preview error");
    }

    /**
     * Asks the operation service to resolve which subject a query refers to. It answers with a
     * bare success, and any result stays on the service side.
     */
    @PostMapping("/subject/disambiguate")
    public Response disambiguateSubject(
            HttpServletRequest request,
            @RequestBody QueryIdRequestDTO requestDTO
    ){
        return aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            chatOperationService.disambiguateSubject(
                    requestDTO.getQueryId(),
                    userAuthority,
                    chatSessionId
            );
            return Response.success();
        }, "subject disambiguate error");
    }

    /**
     * Closes the caller's chat session and clears thread-bound state.
     */
    @PostMapping("/close")
    public Response closeSession(
            HttpServletRequest request
    ){
        return aiExceptionHandler.handleException(() -> {
            // The inner try sits inside the handler lambda, so the cleanup in finally runs before
            // any exception from closeSession reaches the ExceptionHandler.
            try {
                String chatSessionId = RequestUtils.getChatSessionId(request);
                sessionService.closeSession(chatSessionId);
                return Response.success();
            } finally {
                // Runs whether closeSession succeeds or throws, so values bound to this request
                // thread are cleared in both cases. The method is synchronous, so this is the
                // thread that served the request.
                BIThreadLocalCleaner.clean();
            }
        }, "close session error");
    }

    /**
     * Applies a client edit of an intention to the session's chart and returns the recomputed
     * result. The body is read as raw text and parsed with fastjson into ModifyRequestBean.
     */
    @PostMapping("/modify")
    public Response modify(
            HttpServletRequest request
    ) {
        return aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            String requestBody = RequestUtils.getRequestBody(request);
            ModifyRequestBean modifyRequestBean = JSONObject.parseObject(requestBody, ModifyRequestBean.class);
            // A null parse result is logged with the raw body and turned into an exception, so the
            // lines below can assume a populated bean.
            if(modifyRequestBean==null){
                FineLoggerFactory.getLogger().error("requestBody not match: " + requestBody);
                throw new RuntimeException("ModifyRequestBean deserialize error");
            }
            // status must be an exact IntentionStatus constant name; anything else throws inside
            // the wrapper.
            IntentionStatus status = IntentionStatus.valueOf(modifyRequestBean.getStatus());
            final Object intent = modifyRequestBean.getIntent();
            // intent arrives as an untyped JSON value, and IntentionUtils turns it into an
            // Intention before it is used to pick a chart type.
            final Intention intention = IntentionUtils.getIntention(intent);
            final ChartType chartType;
            // Strings.isEmpty covers null and "". In that case the chart type is derived from the
            // status and intention; otherwise the client's name is taken as an exact ChartType
            // constant.
            if(Strings.isEmpty(modifyRequestBean.getChartType())){
                chartType = ChartTypeUtil.getChartType(status, intention);
            }else{
                chartType = ChartType.valueOf(modifyRequestBean.getChartType());
            }
            // drill, modelId, queryId and the optional modifyChartIds list pass through unchanged
            // from the body.
            AIChatResultDTO aiChatResultDTO = chatOperationService.modify(chartType,
                    status,
                    intention,
                    chatSessionId,
                    UserAuthorityUtil.constructUser(request),
                    modifyRequestBean.isDrill(),
                    modifyRequestBean.getModelId(),
                    modifyRequestBean.getQueryId(),
                    modifyRequestBean.getModifyChartIds()
            );
            return Response.ok(aiChatResultDTO);
        }, "modify error");
    }

    /**
     * Switches the chart type of one chart in a query. It parses like modify, but runs deferred
     * and always needs an explicit chart type.
     */
    @PostMapping("/chart/change")
    public DeferredResult<Response> changeChartType(
            HttpServletRequest request
    ){
        return DeferredResultExecutor.execute("/chart/change", () ->  aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            String requestBody = RequestUtils.getRequestBody(request);
            ChartChangeRequestBean chartChangeRequestBean = JSONObject.parseObject(requestBody, ChartChangeRequestBean.class);
            // Same guard as in modify: a null parse result is logged with the body and raised as
            // an exception.
            if(chartChangeRequestBean==null){
                FineLoggerFactory.getLogger().error("requestBody not match: " + requestBody);
                throw new RuntimeException("ChartChangeRequestBean deserialize error");
            }
            IntentionStatus status = IntentionStatus.valueOf(chartChangeRequestBean.getStatus());
            // No chart type is derived here. A missing chartType makes valueOf throw
            // NullPointerException, and an unknown name throws IllegalArgumentException.
            final ChartType chartType = ChartType.valueOf(chartChangeRequestBean.getChartType());
            return Response.ok(chatOperationService.changeChartType(
                    chartType,
                    chatSessionId,
                    chartChangeRequestBean.getQueryId(),
                    UserAuthorityUtil.constructUser(request),
                    status,
                    chartChangeRequestBean.getModelId(),
                    chartChangeRequestBean.getChartId()
            ));
        }, "changeChartType error"));
    }

    @NotNull
    private static List<AnalysisDimensionBean> getAnalysisDimensionBeans(Map<String, List<TableFieldDataBean>> analysisFields) {
        List<AnalysisDimensionBean> analysisDimensionBeans = new ArrayList<>();
        for (Map.Entry<String, List<TableFieldDataBean>> tableIdToFields : analysisFields.entrySet()) {
            AnalysisDimensionBean analysisDimensionBean = new AnalysisDimensionBean();
            analysisDimensionBean.setModelId(tableIdToFields.getKey());
            analysisDimensionBean.setFields(tableIdToFields.getValue());
            analysisDimensionBeans.add(analysisDimensionBean);
        }
        return analysisDimensionBeans;
    }

    /**
     * Asks the chat service to answer the sentence again with the given query type and isolation
     * flag. Unlike chat, it takes no query id, preview flag or response strategy.
     */
    @PostMapping("/copilot/regenerate")
    public Response regenerate(
            HttpServletRequest request,
            @RequestBody ChatRequestDTO requestDTO
    ){
        return aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            AIChatResultDTO aiResolvedDTO = chatService.regenerate(
                    requestDTO.getQueryType(),
                    requestDTO.getSentence(),
                    chatSessionId,
                    userAuthority,
                    requestDTO.isIsolatedConversation()
            );
            return Response.ok(aiResolvedDTO);
        }, "copilot regenerate error");
    }

    /**
     * Recommends subject cards for the session. It uses handleExceptionDefault, whose second
     * lambda supplies Response.ok(false) as the default answer for the failure case.
     */
    @GetMapping("/cards/recommend")
    public Response recommendSubjectCards(HttpServletRequest request){
        return aiExceptionHandler.handleExceptionDefault(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            return Response.ok(cardRecommendService.recommendCards(chatSessionId));
        }, () -> Response.ok(false), "recommendSubjectCards error");
    }

    /**
     * Suggests follow-up questions from a query text and an earlier interpretation result. The
     * second lambda supplies Response.ok(false) as the default.
     */
    @PostMapping("/result/analysis/recommend")
    public Response getInterpretRecommendQuestions(HttpServletRequest request) {
        return aiExceptionHandler.handleExceptionDefault(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            String requestBody = RequestUtils.getRequestBody(request);
            InterpretRecommendRequestBean interpretRecommendRequest = JSONObject.parseObject(requestBody, InterpretRecommendRequestBean.class);
            // The stream keeps at most the first three suggestions in the order the service
            // returned them, e.g. five strings give three. Each kept string is wrapped with
            // QuerySentence.createSimpleSentence.
            List<QuerySentence> recommendQuestions = cardRecommendService.recommendInterpretQuestions(
                    UserAuthorityUtil.constructUser(request),
                    interpretRecommendRequest.getQuery(),
                    chatSessionId,
                    interpretRecommendRequest.getInterpretResult()).stream().limit(3).map(QuerySentence::createSimpleSentence).collect(Collectors.toList());
            InterpretRecommendResponseBean responseBean = new InterpretRecommendResponseBean(recommendQuestions);
            return Response.ok(responseBean);
        }, () -> Response.ok(false), "recommend interpret error");
    }


    /**
     * Fetches the historical query condition used before a prediction, for a model id and a raw
     * intent. The intent is passed on untyped, not run through IntentionUtils.
     */
    @PostMapping("/predict/history/query")
    public Response getPredictHistoryQueryCondition(HttpServletRequest request) {
        return aiExceptionHandler.handleExceptionDefault(() -> {
            String requestBody = RequestUtils.getRequestBody(request);
            String chatSessionId = RequestUtils.getChatSessionId(request);
            HistoryPretrainingBean requestBean = JSONObject.parseObject(requestBody, HistoryPretrainingBean.class);
            AIChatResultDTO historyPretrainingQuerySentence = chatService.getHistoryConditionForPrediction(
                    requestBean.getIntent(),
                    chatSessionId,
                    requestBean.getModelId(),
                    UserAuthorityUtil.constructUser(request)
            );
            // The DTO is converted with RequestUtils.toJSON before it is wrapped, so the body
            // carries that converted form rather than the DTO object itself.
            return Response.ok(RequestUtils.toJSON(historyPretrainingQuerySentence));
        }, () -> Response.ok(false), "predict data error");
    }



    /**
     * Stores the client's disambiguation choices for a query in the session. It answers with a
     * bare success, or with Response.ok(false) supplied as the default.
     */
    @PostMapping("/disambiguate")
    public Response disambiguate(HttpServletRequest request) {
        return aiExceptionHandler.handleExceptionDefault(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            DisambiguateBean requestBean = parseRequestBody(request, DisambiguateBean.class);
            chatService.disambiguate(requestBean.getQueryId(), requestBean.getDisambiguationBeanList(), chatSessionId, UserAuthorityUtil.constructUser(request));
            return Response.success();
        }, () -> Response.ok(false), "disambiguate error");
    }


    /**
     * Deletes stored disambiguation entries of the session for the current user.
     */
    @PostMapping("/disambiguate/delete")
    public Response deleteDisambiguateBeans(HttpServletRequest request) {
        return aiExceptionHandler.handleExceptionDefault(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            DisambiguateBean requestBean = parseRequestBody(request, DisambiguateBean.class);
            String userId = UserAuthorityUtil.constructUser(request).getUserId();
            // Each bean's userId is overwritten with the caller's id before deletion, so any
            // userId in the body is replaced.
            requestBean.getDisambiguationBeanList().forEach(bean -> bean.setUserId(userId));
            chatService.deleteDisambiguation(requestBean.getDisambiguationBeanList(), chatSessionId);
            return Response.success();
        }, () -> Response.ok(false), "delete  error");
    }


    /**
     * Returns the disambiguation entries held for the session; Response.ok(false) is supplied as
     * the default for the failure case.
     */
    @GetMapping("/disambiguate")
    public Response getDisambiguation(HttpServletRequest request) {
        return aiExceptionHandler.handleExceptionDefault(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            return Response.ok(chatService.getDisambiguation(chatSessionId));
        }, () -> Response.ok(false), "get disambiguation error");
    }


    /**
     * Splits an input sentence for the conversation function. The parsed QuerySentence passes
     * through ConversationSubjectUtil.replaceSubjectIdIfNeed before inputService.cut, which also
     * gets the session id and AIFunction.CONVERSATION.
     */
    @PostMapping("/input/cut")
    public Response cut(
            HttpServletRequest request
    ){
        return aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            String requestBody = RequestUtils.getRequestBody(request);
            QuerySentence querySentence = ModelUtils.readMapperValue(requestBody, QuerySentence.class);
            return Response.ok(inputService.cut(ConversationSubjectUtil.replaceSubjectIdIfNeed(querySentence), chatSessionId, AIFunction.CONVERSATION));
        }, "cut error");
    }


    /**
     * Stores a conversation mode for the session. The mode is forwarded as the raw string from the
     * body, with no enum check here.
     */
    @PostMapping("/mode/set")
    public Response SetConversationMode(HttpServletRequest request){
        return aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            String requestBody = RequestUtils.getRequestBody(request);
            ConversationModeDTO conversationModeDTO = ModelUtils.readMapperValue(requestBody, ConversationModeDTO.class);
            chatService.setConversationMode(chatSessionId, conversationModeDTO.getConversationMode());
            return Response.success();
        }, "set conversation mode error");
    }


    /**
     * Exports a query's widget. The service receives the request and the response, while this
     * method itself returns a plain success Response afterwards.
     */
    @PostMapping("/export")
    public Response export(
            HttpServletRequest request,
            HttpServletResponse response
    ) {
        return aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            String requestBody = RequestUtils.getRequestBody(request);
            ExportRequestBean exportRequestBean = ModelUtils.readMapperValue(requestBody, ExportRequestBean.class);
            // IOException is checked, so it is logged and rethrown unchecked to let it leave the
            // lambda and reach the ExceptionHandler.
            try {
                widgetExportService.export(chatSessionId,
                        exportRequestBean.getQueryId(),
                        exportRequestBean.getBase64(),
                        exportRequestBean.getOperationId(),
                        request,
                        response
                );
            } catch (IOException e) {
                FineLoggerFactory.getLogger().error("export error", e);
                throw new RuntimeException(e);
            }
            return Response.success();
        }, "export error");
    }

    /**
     * Downloads a prepared export by operation id. It reads no session id or user, and the service
     * writes the file to the HttpServletResponse.
     */
    @GetMapping("/export/download/{operationId}")
    public Response downloadExport(
            HttpServletResponse response,
            @PathVariable("operationId") String operationId
    ) {
        return aiExceptionHandler.handleException(() -> {
            try {
                widgetExportService.downloadExport(response, operationId);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("download export file error", e);
                throw new RuntimeException(e);
            }
            return Response.success();
        }, "download export file error");
    }


    /**
     * Gets a rewritten form of the client's query sentence from the copilot service for this
     * session and user.
     */
    @PostMapping("/copilot/rewrite")
    public Response rewrite(
            HttpServletRequest request
    ){
        return aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            String requestBody = RequestUtils.getRequestBody(request);
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            RewriteRequestBean rewriteRequestBean = ModelUtils.readMapperValue(requestBody, RewriteRequestBean.class);
            return Response.ok(conversationCopilotService.getRewriteQuery(rewriteRequestBean.getQuery(), chatSessionId, userAuthority));
        }, "copilot rewrite error");
    }


    /**
     * Sorts a table chart; the whole SortTableRequestDTO bound from the body goes to the operation
     * service with the session and user.
     */
    @PostMapping("chart/table/sort")
    public Response sortChartTable(
            HttpServletRequest request,
            @RequestBody SortTableRequestDTO sortTableRequestDTO
    ) {
        return aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            return Response.ok(chatOperationService.sort(chatSessionId,  userAuthority, sortTableRequestDTO));
        }, "sort table error");
    }


    /**
     * Returns one page of a table chart for a query. chartId is nullable and is forwarded as is.
     */
    @PostMapping("chart/table/page")
    public Response getTablePageData(
            HttpServletRequest request
    ){
        return aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            String requestBody = RequestUtils.getRequestBody(request);
            // pageNumber is a primitive int in TablePageRequestBean, so it holds 0 unless the body
            // sets it.
            TablePageRequestBean tablePageRequestBean = ModelUtils.readMapperValue(requestBody, TablePageRequestBean.class);
            return Response.ok(chatOperationService.getPageData(
                    chatSessionId,
                    tablePageRequestBean.getQueryId(),
                    tablePageRequestBean.getPageNumber(),
                    tablePageRequestBean.getChartId(),
                    userAuthority
            ));
        }, "get table page data error");
    }


    /**
     * Saves the listed queries as a report in a folder, using the client's screen size, and
     * answers with the subject id the service returns.
     */
    @PostMapping("/report/save")
    public Response saveAsReport(
            HttpServletRequest request
    ){
        return aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            String requestBody = RequestUtils.getRequestBody(request);
            SaveAsReportRequestBean saveAsReportRequestBean = ModelUtils.readMapperValue(requestBody, SaveAsReportRequestBean.class);
            // The request's own subjectId goes in last, and the id returned by the service is the
            // one sent back.
            final String subjectId = chatOperationService.saveAsReport(
                    saveAsReportRequestBean.getQueryIdList(),
                    chatSessionId,
                    saveAsReportRequestBean.getFolderId(),
                    saveAsReportRequestBean.getNewSubjectName(),
                    UserAuthorityUtil.constructUser(request),
                    saveAsReportRequestBean.getScreenWidth(),
                    saveAsReportRequestBean.getScreenHeight(),
                    saveAsReportRequestBean.getSubjectId()
            );
            // Wrapping the id in a bean makes the body an object with a subjectId property rather
            // than a bare string.
            SubjectIdResponseBean subjectIdResponseBean = new SubjectIdResponseBean();
            subjectIdResponseBean.setSubjectId(subjectId);
            return Response.ok(subjectIdResponseBean);
        }, "save as report error");
    }


    /**
     * Saves the session as a named subject in a folder and answers with the resulting subject id
     * in the same wrapper bean as saveAsReport.
     */
    @PostMapping("/subject/save")
    public Response saveSubject(
            HttpServletRequest request
    ){
        return aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            String requestBody = RequestUtils.getRequestBody(request);
            SaveSubjectRequestBean saveSubjectRequestBean = ModelUtils.readMapperValue(requestBody, SaveSubjectRequestBean.class);
            final String subjectId = chatOperationService.saveSubject(
                    saveSubjectRequestBean.getFolderId(),
                    saveSubjectRequestBean.getSubjectName(),
                    UserAuthorityUtil.constructUser(request),
                    chatSessionId
            );
            SubjectIdResponseBean subjectIdResponseBean = new SubjectIdResponseBean();
            subjectIdResponseBean.setSubjectId(subjectId);
            return Response.ok(subjectIdResponseBean);
        }, "save as report error");
    }

    /**
     * Lists the values of one dimension field of a subject table, optionally narrowed by a
     * keyword.
     */
    @PostMapping("/subject/dimension/enum")
    public Response getSubjectDimensionEnum(
            @RequestBody SubjectDimensionEnumRequestBean subjectDimensionEnumRequestBean,
            HttpServletRequest request
    ) {
        return aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            List<Object> subjectDimensionEnum = sessionService.getSubjectDimensionEnum(
                    chatSessionId,
                    subjectDimensionEnumRequestBean.getSubjectId(),
                    subjectDimensionEnumRequestBean.getTableId(),
                    subjectDimensionEnumRequestBean.getFieldId(),
                    subjectDimensionEnumRequestBean.getKeyword()
            );
            // emptyIfNull turns a null result into an empty list, so the client always gets a
            // list.
            return Response.ok(ListUtils.emptyIfNull(subjectDimensionEnum));
        }, "get subject dimension enum error");
    }

    /**
     * Returns the ids of the subject's dimension fields that the session service reports as having
     * data; subjectId comes from a required query parameter.
     */
    @GetMapping("/subject/dimension/field/ids")
    public Response getSubjectDimensionFieldIdsWithData(@RequestParam String subjectId, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            Set<String> fieldIds = sessionService.getDimensionFieldIdsWithData(chatSessionId, subjectId);
            return Response.ok(fieldIds);
        }, "get subject dimension field ids with data error");
    }


    /**
     * Returns the queries the operation service holds for this session.
     */
    @GetMapping("/queries")
    public Response getQueries(
            HttpServletRequest request
    ){
        return aiExceptionHandler.handleException(() -> {
           String chatSessionId = RequestUtils.getChatSessionId(request);
           return Response.ok(chatOperationService.getSessionQuery(chatSessionId));
        }, "get queries error");
    }

    /**
     * Computes the data of one earlier query, identified by the queryId query parameter, for the
     * current user.
     */
    @GetMapping("/query/data")
    public Response getQueryData(
            @RequestParam String queryId,
            HttpServletRequest request
    ){
        return aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            return Response.ok(calculationService.getDataFromQueryId(queryId, chatSessionId, UserAuthorityUtil.constructUser(request)));
        }, "get query data error");
    }

    /**
     * Predicts further data points for a query's chart using predictCount and the optional
     * chartId. Response.ok(false) is supplied as the default for the failure case.
     */
    @PostMapping("/predict/data")
    public Response getPredictData(
            @RequestBody PredictionRequestBean predictionRequestBean,
            HttpServletRequest request
    ) {
        return aiExceptionHandler.handleExceptionDefault(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            PredictDataDTO predictDataDTO = calculationService.predict(
                    predictionRequestBean.getQueryId(),
                    predictionRequestBean.getPredictCount(),
                    predictionRequestBean.getChartId(),
                    chatSessionId,
                    UserAuthorityUtil.constructUser(request)
            );
            return Response.ok(predictDataDTO);
        }, () -> Response.ok(false), "predict data error");
    }

    /**
     * Computes the sorted attribution tables for one query, deferred. Only queryId is read from
     * the body.
     */
    @PostMapping("/dimension/attribution/tables")
    public DeferredResult<Response> getAttributionTables(
            HttpServletRequest request,
            @RequestBody QueryIdRequestDTO queryIdRequestDTO
    ) {
        return DeferredResultExecutor.execute("/attribution/tables", () ->  aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            AttributionSortedTablesDTO attributionTables = attributionCalculationService.getAttributionTables(queryIdRequestDTO.getQueryId(), chatSessionId, userAuthority);
            return Response.ok(attributionTables);
        }, "get attribution tables error"));
    }


    /**
     * Same shape as the plain attribution endpoint, but it calls the combined-dimension variant of
     * the service.
     */
    @PostMapping("/combined/dimension/attribution/tables")
    public DeferredResult<Response> getCombinedAttributionTables(
            HttpServletRequest request,
            @RequestBody QueryIdRequestDTO queryIdRequestDTO
    ) {
        return DeferredResultExecutor.execute("/combined/dimension/attribution/tables", () ->  aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            AttributionSortedTablesDTO attributionTables = attributionCalculationService.getCombinedDimensionAttributionTables(queryIdRequestDTO.getQueryId(), chatSessionId, userAuthority);
            return Response.ok(attributionTables);
        }, "get attribution tables error"));
    }

    /**
     * Picks one of three decomposition calculations from the optional fields of the body. No
     * metricId and no intent gives the main-metric decomposition. An intent gives the main-metric
     * decomposition for that intention, even when a metricId is also set. Only a metricId gives
     * that metric's decomposition.
     */
    @PostMapping("/decomposition/attribution")
    public DeferredResult<Response> getDecompositionAttribution(
            HttpServletRequest request,
            @RequestBody AttributionDecompositionDTO attributionDecompositionDTO
    ) {
        return DeferredResultExecutor.execute("/decomposition/attribution", () ->  aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // Example: {queryId:"q"} lands here, and {queryId:"q", metricId:"m"} falls through to
            // the last return.
            if (attributionDecompositionDTO.getMetricId() == null && attributionDecompositionDTO.getIntent() == null) {
                return Response.ok(metricDecompositionCalculationService.getMainMetricDecompositionAttribution(attributionDecompositionDTO.getQueryId(), chatSessionId, userAuthority));
            }
            if (attributionDecompositionDTO.getIntent() != null) {
                // The raw intent is converted by IntentionUtils before it is passed on.
                return Response.ok(metricDecompositionCalculationService.getMainMetricDecompositionAttributionByIntention(attributionDecompositionDTO.getQueryId(), chatSessionId, userAuthority, IntentionUtils.getIntention(attributionDecompositionDTO.getIntent())));
            }
            return Response.ok(metricDecompositionCalculationService.getMetricDecompositionAttribution(attributionDecompositionDTO.getMetricId(), attributionDecompositionDTO.getQueryId(), chatSessionId, userAuthority));
        }, "get decomposition attribution error"));
    }

    /**
     * Reads the request body as text and maps it with the shared ModelUtils.mapper. An IOException
     * becomes a RuntimeException whose message names the target class, e.g. "Failed to parse
     * request body to DisambiguateBean".
     */
    private static <T> T parseRequestBody(HttpServletRequest request, Class<T> clazz) {
        try {
            final String requestBody = RequestUtils.getRequestBody(request);
            return ModelUtils.mapper.readValue(requestBody, clazz);
        } catch (IOException e) {
            throw new RuntimeException("Failed to parse request body to " + clazz.getSimpleName(), e);
        }
    }

    @Data
    private static class ModifyRequestBean {
        /**
         * Untyped JSON value that IntentionUtils turns into an Intention.
         */
        private Object intent;
        /**
         * When empty, the chart type is derived from the status and the intention.
         */
        @Nullable
        private String chartType;
        private String modelId;
        /**
         * Must be an exact IntentionStatus constant name.
         */
        private String status;
        private boolean drill;
        private String queryId;

        /**
         * Optional list of chart ids to modify; forwarded as is, null included.
         */
        @Nullable
        private List<String> modifyChartIds;


    }

    /**
     * Body of /chart/change; unlike ModifyRequestBean, chartType has no fallback here and must
     * name a ChartType constant.
     */
    @Data
    private static class ChartChangeRequestBean {
        private String chartType;
        private String modelId;
        private String status;
        private String queryId;
        private String chartId;
    }

    @Data
    private static class AnalysisDimensionBean {
        private String modelId;
        private List<TableFieldDataBean> fields;
    }

    /**
     * Body of /predict/history/query; intent is forwarded untyped.
     */
    @Data
    public static class HistoryPretrainingBean {
        private String modelId;
        private Object intent;
    }

    /**
     * Shared body of /chart/refresh, /disambiguate and /disambiguate/delete; only the chart
     * refresh reads chartTypes.
     */
    @Data
    private static class DisambiguateBean {
        private String queryId;
        private List<ChartType> chartTypes;
        private List<DisambiguationBean> disambiguationBeanList;
    }

    /**
     * Body of /mode/set; the mode is kept as a plain string.
     */
    @Data
    private static class ConversationModeDTO{
        private String conversationMode;
    }


    /**
     * Body of /copilot/rewrite, holding the sentence to rewrite.
     */
    @Data
    private static class RewriteRequestBean{
        private QuerySentence query;
    }

    /**
     * Body of /export; base64 may be null and is forwarded unchanged.
     */
    @Data
    private static class ExportRequestBean{
        private String queryId;
        private String operationId;
        @Nullable
        private String base64;
    }

    /**
     * Body of /chart/table/page; pageNumber is a primitive, so it defaults to 0.
     */
    @Data
    private static class TablePageRequestBean{
        private String queryId;
        private int pageNumber;
        @Nullable
        private String chartId;
    }

    /**
     * Body of /report/save; the screen size is kept as primitive ints, which default to 0.
     */
    @Data
    private static class SaveAsReportRequestBean{
        private List<String> queryIdList;
        private String subjectId;
        private String folderId;
        private String newSubjectName;
        private int screenWidth;
        private int screenHeight;
    }

    /**
     * Body of /result/analysis/recommend; the handler reads query and interpretResult.
     */
    @Data
    private static class InterpretRecommendRequestBean{
        private String queryId;
        private String query;
        private String interpretResult;
    }

    /**
     * Body of /subject/save.
     */
    @Data
    private static class SaveSubjectRequestBean{
        private String folderId;
        private String subjectName;
    }

    /**
     * Response of both save endpoints, putting the subject id under a subjectId property.
     */
    @Data
    private static class SubjectIdResponseBean{
        private String subjectId;
    }

    /**
     * Body of /predict/data; predictCount is a primitive int and chartId may be null.
     */
    @Data
    private static class PredictionRequestBean {
        private String queryId;
        private int predictCount;
        @Nullable
        private String chartId;
    }

    /**
     * Response-only bean of the interpretation recommendations; it has just the all-args
     * constructor the handler calls.
     */
    @Data
    @AllArgsConstructor
    private static class InterpretRecommendResponseBean{
        private List<QuerySentence> recommendQuestions;
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class QueryIdRequestDTO {
        private String queryId;
    }

    @Data
    public static class AttributionTableRequestDTO {
        private String queryId;
        private boolean isDesc;
    }

    /**
     * Body of /decomposition/attribution; which of metricId and intent is null decides the
     * calculation path.
     */
    @Data
    public static class AttributionDecompositionDTO {
        private String queryId;
        @Nullable
        private String metricId;

        @Nullable
        private Object intent;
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
    }
}
