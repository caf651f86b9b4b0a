/*
 * Serves the HTTP endpoints under /ai/conversation/session for an AI question-and-answer
 * conversation. Every handler except downloadExport first reads a chat session id from the
 * request, then parses the body or parameters and hands the work to one of the service objects,
 * wrapping the result in a Response. The services are looked up once, when the controller is
 * built, and every request shares them. Every handler except preChat runs its work as a lambda
 * inside ExceptionHandler, either handleException or handleExceptionDefault with a supplier of
 * Response.ok(false); preChat maps its own exceptions. Bodies are read with fastjson, with Jackson
 * through ModelUtils, or by Spring's @RequestBody into the small beans declared at the end.
 */
package com.solberix.plugin.conversation;

import com.alibaba.fastjson2.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.bean.session.SubjectResourceTrackBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldDataBean;
import com.solberix.plugin.conversation.chat.ConversationQueryType;
import com.solberix.plugin.conversation.chat.ResponseStrategy;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.dto.chat.ChatRequestDTO;
import com.solberix.plugin.conversation.dto.chat.PredictDataDTO;
import com.solberix.plugin.conversation.dto.chat.SortTableRequestDTO;
import com.solberix.plugin.conversation.error.ConversationWebError;
import com.solberix.plugin.conversation.exception.ConversationRequestTimeoutException;
import com.solberix.plugin.conversation.exception.PreChatResponseInvalidException;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.model.ModelUtils;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.intent.IntentionUtils;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.service.CardRecommendService;
import com.solberix.plugin.conversation.service.ChatOperationService;
import com.solberix.plugin.conversation.service.ChatService;
import com.solberix.plugin.conversation.service.ConversationCalculationService;
import com.solberix.plugin.conversation.service.ConversationCopilotService;
import com.solberix.plugin.conversation.service.ConversationInputService;
import com.solberix.plugin.conversation.service.WidgetExportService;
import com.solberix.plugin.conversation.session.BIThreadLocalCleaner;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.conversation.util.RequestUtils;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.fr.decision.webservice.Response;
import com.fr.decision.webservice.annotation.VisitRefer;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.Data;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@VisitRefer(refer = "plugin-bi-intelligent-qa")
@RestController
@RequestMapping("/ai/conversation/session")
public class AIConversationSessionController {
    /**
     * Each service field is resolved from ConversationContext while the controller instance is
     * constructed, so the context must already hold these beans at that point; a lookup failure
     * surfaces when the controller is created, not at request time.
     */
    private final ChatService chatService = ConversationContext.getBean(ChatService.class);
    private final ConversationInputService inputService = ConversationContext.getBean(ConversationInputService.class);
    private final CardRecommendService cardRecommendService = ConversationContext.getBean(CardRecommendService.class);
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
    private final ConversationCopilotService conversationCopilotService = ConversationContext.getBean(ConversationCopilotService.class);
    private final ChatOperationService chatOperationService = ConversationContext.getBean(ChatOperationService.class);
    private final ConversationCalculationService calculationService = ConversationContext.getBean(ConversationCalculationService.class);

    private final WidgetExportService widgetExportService = ConversationContext.getBean(WidgetExportService.class);

    /**
     * The field initializers above run as part of this constructor, so creating the controller is
     * what performs the service lookups.
     */
    public AIConversationSessionController() {
    }

    @PostMapping("/prechat")
    public Response preChat(HttpServletRequest request, @RequestBody ChatRequestDTO requestDTO) {
        // Unlike the other handlers, preChat does its own error mapping instead of going through
        // the ExceptionHandler.
        try {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            // The service returns a possibly altered copy of the request, and that copy is what
            // the client receives on success.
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

    @PostMapping("/chat")
    public Response chat(HttpServletRequest request, HttpServletResponse response, @RequestBody ChatRequestDTO requestDTO) {
        return aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            // Enum valueOf needs an exact constant name; a null query type raises
            // NullPointerException and an unknown one raises IllegalArgumentException, and either
            // ends up in the ExceptionHandler. A knowledge query returns here, before any user
            // authority is built or a response strategy is parsed.
            if (ConversationQueryType.valueOf(requestDTO.getQueryType()) == ConversationQueryType.Knowledge) {
                return Response.ok(chatService.knowledgeQuery(chatSessionId, requestDTO.getSentence()));
            }
            // The user authority is built from the request and later passed to the service for the
            // chart query.
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // A null or empty strategy falls back to ResponseStrategy.DEFAULT; any other value
            // must match a constant name exactly, so "default" in lower case would fail in
            // valueOf.
            ResponseStrategy responseStrategy = StringUtils.isEmpty(requestDTO.getResponseStrategy()) ?
                    ResponseStrategy.DEFAULT :
                    ResponseStrategy.valueOf(requestDTO.getResponseStrategy());
            // The query id, chart type, preview and isolated-conversation flags are forwarded
            // unchanged from the request body.
            AIChatResultDTO chartResult = chatService.chat(requestDTO.getQueryType(),
                    requestDTO.getQueryId(),
                    requestDTO.getSentence(),
                    chatSessionId,
                    userAuthority,
                    requestDTO.isIsolatedConversation(),
                    requestDTO.getChartType(),
                    requestDTO.isPreview(),
                    responseStrategy);
            return Response.ok(chartResult);
        }, "chat error");

    }

    @PostMapping("/close")
    public Response closeSession(HttpServletRequest request) {

        // The try/finally sits inside the lambda, so thread-local cleanup runs before the
        // ExceptionHandler sees any exception thrown by closeSession.
        return aiExceptionHandler.handleException(() -> {
            try {
                String chatSessionId = RequestUtils.getChatSessionId(request);
                chatService.closeSession(chatSessionId);
                return Response.success();
            } finally {
                //session结束，清理ThreadLocal
                BIThreadLocalCleaner.clean();
            }
        }, "close session error");
    }

    @PostMapping("/modify")
    public Response modify(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            String requestBody = RequestUtils.getRequestBody(request);
            // The raw body is read as a string and parsed with fastjson; a body that yields null
            // is logged in full and turned into a RuntimeException for the ExceptionHandler.
            ModifyRequestBean modifyRequestBean = JSONObject.parseObject(requestBody, ModifyRequestBean.class);
            if (modifyRequestBean == null) {
                FineLoggerFactory.getLogger().error("requestBody not match: " + requestBody);
                throw new RuntimeException("ModifyRequestBean deserialize error");
            }
            // The status string must exactly name an IntentionStatus constant.
            IntentionStatus status = IntentionStatus.valueOf(modifyRequestBean.getStatus());
            Object intent = modifyRequestBean.getIntent();
            // The intent arrives as an untyped JSON value and is converted into an Intention by
            // IntentionUtils.
            Intention intention = IntentionUtils.getIntention(intent);
            ChartType chartType;
            // Strings.isEmpty treats both null and "" as missing, so in either case the chart type
            // is derived from status and intention; otherwise the client's value must name a
            // ChartType constant.
            if (Strings.isEmpty(modifyRequestBean.getChartType())) {
                //修改时获取图的类型
                chartType = chatService.getChartType(status, intention);
            } else {
                chartType = ChartType.valueOf(modifyRequestBean.getChartType());
            }

            AIChatResultDTO aiChatResultDTO = new AIChatResultDTO();
            // The query id stays null unless this is a drill.
            String queryId = null;
            // For a drill a fresh random UUID becomes the query id; it is set on the result and
            // also passed to the service, so client and service refer to the same id. Without
            // drill, null goes to the service and the result gets no query id.
            if (modifyRequestBean.isDrill()) {
                queryId = UUID.randomUUID().toString();
                aiChatResultDTO.setQueryId(queryId);
            }
            AIResolvedChartDTO aiResolvedChartDTO = chatOperationService.modify(chartType, status, intention, chatSessionId,
                    UserAuthorityUtil.constructUser(request), queryId);
            // The result always holds exactly one resolved chart.
            aiChatResultDTO.setResolvedCharts(Collections.singletonList(aiResolvedChartDTO));
            // Both recommendation lists are set empty rather than left unset, so the response
            // carries no suggestions after a modification.
            aiChatResultDTO.setRecommendQuestions(Collections.emptyList());
            aiChatResultDTO.setRecommendCardQuestions(Collections.emptyList());
            return Response.ok(aiChatResultDTO);
        }, "modify error");
    }

    @PostMapping("/chart/change")
    public Response changeChartType(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            String requestBody = RequestUtils.getRequestBody(request);
            // Same parse-and-null-check pattern as modify, here into ChartChangeRequestBean.
            ChartChangeRequestBean chartChangeRequestBean = JSONObject.parseObject(requestBody, ChartChangeRequestBean.class);
            if (chartChangeRequestBean == null) {
                FineLoggerFactory.getLogger().error("requestBody not match: " + requestBody);
                throw new RuntimeException("ChartChangeRequestBean deserialize error");
            }
            IntentionStatus status = IntentionStatus.valueOf(chartChangeRequestBean.getStatus());
            // Unlike modify, there is no fallback here: the chart type from the body is passed
            // straight to valueOf.
            ChartType chartType = ChartType.valueOf(chartChangeRequestBean.getChartType());
            AIChatResultDTO aiChatResultDTO = new AIChatResultDTO();
            // The request's query id is echoed into the result and also passed to the service, so
            // the rebuilt chart stays under its original query id.
            aiChatResultDTO.setQueryId(chartChangeRequestBean.getQueryId());
            AIResolvedChartDTO aiResolvedChartDTO = chatOperationService.changeChartType(chartType, chatSessionId, chartChangeRequestBean.getQueryId(), UserAuthorityUtil.constructUser(request), status);
            // As in modify, the result holds one chart and empty recommendation lists.
            aiChatResultDTO.setResolvedCharts(Collections.singletonList(aiResolvedChartDTO));
            aiChatResultDTO.setRecommendQuestions(Collections.emptyList());
            aiChatResultDTO.setRecommendCardQuestions(Collections.emptyList());
            return Response.ok(aiChatResultDTO);
        }, "changeChartType error");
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

    @PostMapping("/copilot/regenerate")
    public Response regenerate(HttpServletRequest request, @RequestBody ChatRequestDTO requestDTO) {
        return aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // Only the query type, sentence and isolated-conversation flag are taken from the
            // body, plus the session id and the user authority.
            AIChatResultDTO aiResolvedDTO = chatService.regenerate(requestDTO.getQueryType(), requestDTO.getSentence(), chatSessionId, userAuthority, requestDTO.isIsolatedConversation());
            return Response.ok(aiResolvedDTO);
        }, "chat error");

    }

    @GetMapping("/cards/recommend")
    public Response recommendSubjectCards(HttpServletRequest request) {
        // The work and a supplier of Response.ok(false) are both handed to handleExceptionDefault.
        return aiExceptionHandler.handleExceptionDefault(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            return Response.ok(cardRecommendService.recommendCards(chatSessionId));
        }, () -> Response.ok(false), "recommendSubjectCards error");

    }

    @PostMapping("/result/analysis/recommend")
    public Response getInterpretRecommendQuestions(HttpServletRequest request) {
        return aiExceptionHandler.handleExceptionDefault(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            String requestBody = RequestUtils.getRequestBody(request);

            // Parsed with fastjson; the parsed bean is used directly with no null check.
            InterpretRecommendRequestBean interpretRecommendRequest = JSONObject.parseObject(requestBody, InterpretRecommendRequestBean.class);

            // Of the recommended questions the service returns, only the first three are kept;
            // each is wrapped as a simple QuerySentence. An empty list from the service gives an
            // empty recommendQuestions list.
            List<QuerySentence> recommendQuestions = cardRecommendService.recommendInterpretQuestions(UserAuthorityUtil.constructUser(request),
                            interpretRecommendRequest.getQuery(), chatSessionId, interpretRecommendRequest.getInterpretResult()).stream()
                    .limit(3).map(QuerySentence::createSimpleSentence).collect(Collectors.toList());
            // The list is wrapped in a response bean, so the client gets an object with a
            // recommendQuestions field instead of a bare array.
            InterpretRecommendResponseBean responseBean = new InterpretRecommendResponseBean(recommendQuestions);

            return Response.ok(responseBean);
        }, () -> Response.ok(false), "recommend interpret error");
    }

    @PostMapping("/predict/history/query")
    public Response getPredictHistoryQueryCondition(HttpServletRequest request) {
        return aiExceptionHandler.handleExceptionDefault(() -> {
            String requestBody = RequestUtils.getRequestBody(request);
            String chatSessionId = RequestUtils.getChatSessionId(request);
            // The bean's modelId field is read directly below, which Java allows because the
            // nested class is a member of this controller.
            HistoryPretrainingBean requestBean = JSONObject.parseObject(requestBody, HistoryPretrainingBean.class);

            AIChatResultDTO historyCondition = chatService.getHistoryConditionForPrediction(requestBean.getIntent(), chatSessionId, requestBean.modelId, UserAuthorityUtil.constructUser(request));

            // The result is converted with RequestUtils.toJSON before it is wrapped in the
            // Response.
            return Response.ok(RequestUtils.toJSON(historyCondition));

        }, () -> Response.ok(false), "predict data error");
    }

    @PostMapping("/disambiguate")
    public Response disambiguate(HttpServletRequest request) {
        return aiExceptionHandler.handleExceptionDefault(() -> {
            String requestBody = RequestUtils.getRequestBody(request);
            String chatSessionId = RequestUtils.getChatSessionId(request);
            DisambiguateBean requestBean = null;
            try {
                // Parsed with the Jackson mapper from ModelUtils; the checked
                // JsonProcessingException is wrapped in an unchecked RuntimeException so it can
                // leave the lambda.
                requestBean = ModelUtils.mapper.readValue(requestBody, DisambiguateBean.class);
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
            // The query id and the list of disambiguation beans from the body are applied to the
            // current session.
            chatService.disambiguate(requestBean.queryId, requestBean.disambiguationBeanList, chatSessionId);
            return Response.success();
        }, () -> Response.ok(false), "disambiguate error");
    }

    @PostMapping("/disambiguate/delete")
    public Response deleteDisambiguateBeans(HttpServletRequest request) {
        return aiExceptionHandler.handleExceptionDefault(() -> {
            String requestBody = RequestUtils.getRequestBody(request);
            String chatSessionId = RequestUtils.getChatSessionId(request);
            DisambiguateBean requestBean = null;
            try {
                // Same Jackson parse and wrapping as in disambiguate, into the same bean type.
                requestBean = ModelUtils.mapper.readValue(requestBody, DisambiguateBean.class);
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
            // Only the bean list and the session id are passed on.
            chatService.deleteDisambiguation(requestBean.disambiguationBeanList, chatSessionId);

            return Response.success();
        }, () -> Response.ok(false), "delete  error");
    }

    @GetMapping("/disambiguate")
    public Response getDisambiguation(HttpServletRequest request) {
        return aiExceptionHandler.handleExceptionDefault(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);

            return Response.ok(chatService.getDisambiguation(chatSessionId));
        }, () -> Response.ok(false), "get disambiguation error");
    }

    @PostMapping("/subject/resource/track")
    public Response trackWidget(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            String requestBody = RequestUtils.getRequestBody(request);
            String chatSessionId = RequestUtils.getChatSessionId(request);
            // Reads the body with ModelUtils.readMapperValue, unlike disambiguate, which calls the
            // mapper directly.
            SubjectResourceTrackBean requestBean = ModelUtils.readMapperValue(requestBody, SubjectResourceTrackBean.class);
            chatService.trackResource(chatSessionId, requestBean);
            return Response.success();
        }, "track resource error");
    }

    @GetMapping("/subject/resource/track")
    public Response getTrackWidget(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            // Returns what the session has recorded through the POST on the same path.
            return Response.ok(chatService.getTrackResource(chatSessionId));
        }, "track resource error");
    }

    @PostMapping("/input/cut")
    public Response cut(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            String requestBody = RequestUtils.getRequestBody(request);
            QuerySentence querySentence = ModelUtils.readMapperValue(requestBody, QuerySentence.class);
            // The sentence's subject id goes through
            // ConversationSubjectUtil.replaceSubjectIdIfNeed before the input service cuts it
            // within the session.
            return Response.ok(inputService.cut(ConversationSubjectUtil.replaceSubjectIdIfNeed(querySentence), chatSessionId));
        }, "cut error");
    }

    @PostMapping("/mode/set")
    public Response SetConversationMode(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            String requestBody = RequestUtils.getRequestBody(request);
            ConversationModeDTO conversationModeDTO = ModelUtils.readMapperValue(requestBody, ConversationModeDTO.class);
            // The mode is forwarded as the raw string from the body, with no enum check here.
            chatService.setConversationMode(chatSessionId, conversationModeDTO.getConversationMode());
            return Response.success();
        }, "set conversation mode error");
    }


    @PostMapping("/export")
    public Response export(HttpServletRequest request, HttpServletResponse response) {
        return aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            String requestBody = RequestUtils.getRequestBody(request);
            // The body carries the query id, an operation id and an optional base64 string, all
            // passed with the raw request and response to the export service.
            ExportRequestBean exportRequestBean = ModelUtils.readMapperValue(requestBody, ExportRequestBean.class);
            try {
                widgetExportService.export(chatSessionId, exportRequestBean.getQueryId(), exportRequestBean.getBase64(), exportRequestBean.getOperationId(), request, response);
            } catch (IOException e) {
                FineLoggerFactory.getLogger().error("export error", e);
                throw new RuntimeException(e);
            }
            return Response.success();
        }, "export error");
    }

    /**
     * The operation id comes from the URL path; /export also receives an operationId in its body.
     */
    @GetMapping("/export/download/{operationId}")
    public Response downloadExport(HttpServletResponse response, @PathVariable("operationId") String operationId) {
        return aiExceptionHandler.handleException(() -> {
            try {
                // The export service is given the servlet response together with the operation id.
                widgetExportService.downloadExport(response, operationId);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("download export file error", e);
                throw new RuntimeException(e);
            }
            return Response.success();
        }, "download export file error");
    }

    @PostMapping("/copilot/rewrite")
    public Response rewrite(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            String requestBody = RequestUtils.getRequestBody(request);
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            RewriteRequestBean rewriteRequestBean = ModelUtils.readMapperValue(requestBody, RewriteRequestBean.class);
            // The rewritten query comes from the copilot service, based on the sentence, the
            // session and the user authority.
            return Response.ok(conversationCopilotService.getRewriteQuery(rewriteRequestBean.getQuery(), chatSessionId, userAuthority));
        }, "copilot rewrite error");

    }

    @GetMapping("/widget/fieldMap")
    public Response getWidgetFieldMap(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            return Response.ok(chatService.getWidgetFieldMap(chatSessionId));
        }, "get widget field map error");
    }

    @PostMapping("chart/table/sort")
    public Response sortChartTable(HttpServletRequest request, @RequestBody SortTableRequestDTO sortTableRequestDTO) {
        return aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            return Response.ok(chatOperationService.sort(chatSessionId, userAuthority, sortTableRequestDTO));
        }, "sort table error");
    }

    @PostMapping("chart/table/page")
    public Response getTablePageData(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            String requestBody = RequestUtils.getRequestBody(request);
            // A primitive pageNumber left out of the body stays at its default 0.
            TablePageRequestBean tablePageRequestBean = ModelUtils.readMapperValue(requestBody, TablePageRequestBean.class);
            return Response.ok(chatOperationService.getPageData(chatSessionId, tablePageRequestBean.getQueryId(), tablePageRequestBean.getPageNumber(), userAuthority));
        }, "get table page data error");
    }

    @PostMapping("/report/save")
    public Response saveAsReport(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            String requestBody = RequestUtils.getRequestBody(request);
            SaveAsReportRequestBean saveAsReportRequestBean = ModelUtils.readMapperValue(requestBody, SaveAsReportRequestBean.class);
            // Every query id in the list is saved into one report in the given folder under the
            // given name; the screen width and height default to 0 when the body omits them.
            String subjectId = chatOperationService.saveAsReport(saveAsReportRequestBean.getQueryIdList(), chatSessionId, saveAsReportRequestBean.getFolderId(), saveAsReportRequestBean.getSubjectName()
                    , UserAuthorityUtil.constructUser(request), saveAsReportRequestBean.getScreenWidth(), saveAsReportRequestBean.getScreenHeight());
            // The new subject id is wrapped in a bean, so the response is an object with a
            // subjectId field.
            SubjectIdResponseBean subjectIdResponseBean = new SubjectIdResponseBean();
            subjectIdResponseBean.setSubjectId(subjectId);
            return Response.ok(subjectIdResponseBean);
        }, "save as report error");
    }

    @PostMapping("/subject/save")
    public Response saveSubject(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            String requestBody = RequestUtils.getRequestBody(request);
            SaveSubjectRequestBean saveSubjectRequestBean = ModelUtils.readMapperValue(requestBody, SaveSubjectRequestBean.class);
            // Unlike saveAsReport, no query list or screen size is sent; the service works from
            // the session id.
            String subjectId = chatOperationService.saveSubject(saveSubjectRequestBean.getFolderId(), saveSubjectRequestBean.getSubjectName(),
                    UserAuthorityUtil.constructUser(request), chatSessionId);
            SubjectIdResponseBean subjectIdResponseBean = new SubjectIdResponseBean();
            subjectIdResponseBean.setSubjectId(subjectId);
            return Response.ok(subjectIdResponseBean);
        }, "save as report error");
    }

    @GetMapping("/queries")
    public Response getQueries(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            return Response.ok(chatOperationService.getSessionQuery(chatSessionId));
        }, "get queries error");
    }

    @GetMapping("/query/data")
    public Response getQueryData(@RequestParam String queryId, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            return Response.ok(calculationService.getDataFromQueryId(queryId, chatSessionId, UserAuthorityUtil.constructUser(request)));
        }, "get query data error");
    }

    @PostMapping("/predict/data")
    public Response getPredictData(@RequestBody PredictionRequestBean predictionRequestBean, HttpServletRequest request) {
        return aiExceptionHandler.handleExceptionDefault(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            PredictDataDTO predictDataDTO = calculationService.predict(predictionRequestBean.getQueryId(), predictionRequestBean.getPredictCount(), chatSessionId, UserAuthorityUtil.constructUser(request));
            return Response.ok(predictDataDTO);
        }, () -> Response.ok(false), "predict data error");
    }

    @Data
    private static class ModifyRequestBean {
        /**
         * Holds the raw JSON intent, left untyped until IntentionUtils converts it.
         */
        private Object intent;
        /**
         * A null or empty chartType makes modify derive the type from status and intention.
         */
        @Nullable
        private String chartType;

        private String modelId;

        /**
         * Must name an IntentionStatus constant, or valueOf fails.
         */
        private String status;

        /**
         * When true, modify creates a new query id for the result.
         */
        private boolean drill;
    }

    @Data
    private static class ChartChangeRequestBean {
        private String chartType;
        private String modelId;

        private String status;

        /**
         * Identifies which existing query's chart is rebuilt, and is echoed back in the result.
         */
        private String queryId;
    }

    /**
     * Output shape of getAnalysisDimensionBeans: one model id with its fields.
     */
    @Data
    private static class AnalysisDimensionBean {
        private String modelId;
        private List<TableFieldDataBean> fields;
    }

    @Data
    public static class HistoryPretrainingBean {
        private String modelId;
        /**
         * Raw intent value passed unchanged to the prediction history lookup.
         */
        private Object intent;
    }

    @Data
    private static class DisambiguateBean {
        private String queryId;
        /**
         * Read by both /disambiguate endpoints; the delete endpoint uses only this list.
         */
        private List<DisambiguationBean> disambiguationBeanList;
    }

    @Data
    private static class ConversationModeDTO {
        private String conversationMode;
    }

    @Data
    private static class RewriteRequestBean {
        private QuerySentence query;
    }

    @Data
    private static class ExportRequestBean {
        private String queryId;
        private String operationId;
        /**
         * May be null in the body; the value is forwarded to the export service as it is.
         */
        @Nullable
        private String base64;
    }

    @Data
    private static class TablePageRequestBean {
        private String queryId;
        /**
         * A primitive, so an absent value reads as page 0.
         */
        private int pageNumber;
    }

    @Data
    private static class SaveAsReportRequestBean {
        /**
         * Ids of the queries whose results go into one saved report.
         */
        private List<String> queryIdList;
        private String folderId;
        private String subjectName;
        /**
         * Primitives, so omitted sizes reach saveAsReport as 0.
         */
        private int screenWidth;
        private int screenHeight;
    }

    @Data
    private static class InterpretRecommendRequestBean {
        private String queryId;
        private String query;
        private String interpretResult;
    }

    @Data
    private static class SaveSubjectRequestBean {
        private String folderId;
        private String subjectName;
    }

    /**
     * Shared response body for the report and subject save endpoints.
     */
    @Data
    private static class SubjectIdResponseBean {
        private String subjectId;
    }

    @Data
    private static class PredictionRequestBean {
        private String queryId;
        /**
         * Passed to the calculation service as is, with no range check in this controller.
         */
        private int predictCount;
    }

    /**
     * The explicit constructor means Java adds no no-arg constructor, so this bean is built in
     * code, as the interpret recommendation handler does.
     */
    @Data
    private static class InterpretRecommendResponseBean {
        private List<QuerySentence> recommendQuestions;

        public InterpretRecommendResponseBean(List<QuerySentence> recommendQuestions) {
            this.recommendQuestions = recommendQuestions;
        }
    }
}
