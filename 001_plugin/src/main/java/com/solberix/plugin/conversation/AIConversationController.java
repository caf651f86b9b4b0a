/*
 * Serves the conversational-analysis HTTP endpoints under /ai/conversation: data summaries,
 * session opening, operator metrics, feedback, outlier checks, card recommendations and
 * voice-to-text. Each handler builds a UserAuthority from the request where it needs one and
 * delegates to a service looked up from ConversationContext in the constructor. Most handlers run
 * inside the ExceptionHandler, either through handleException or through handleExceptionDefault
 * with a Response.ok(false) fallback, while the voice endpoint catches exceptions itself. The
 * three session-opening endpoints return a DeferredResult through DeferredResultExecutor and clear
 * BI thread-locals in a finally block on the thread that runs the task.
 */
package com.solberix.plugin.conversation;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.cell.user.authority.structure.PackNode;
import com.solberix.plugin.conversation.annotation.ConversationVisitRefer;
import com.solberix.plugin.conversation.async.DeferredResultExecutor;
import com.solberix.plugin.conversation.bean.feedback.FeedbackDetailBean;
import com.solberix.plugin.conversation.connector.CopilotConnector;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.AbnormalDataDTO;
import com.solberix.plugin.conversation.dto.AnalysisSummaryDTO;
import com.solberix.plugin.conversation.dto.ConversationOperatorMetricDTO;
import com.solberix.plugin.conversation.dto.FieldDataDTO;
import com.solberix.plugin.conversation.dto.SessionDTO;
import com.solberix.plugin.conversation.exception.SubjectNoAuthorityError;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.lic.LicenseCheckHelper;
import com.solberix.plugin.conversation.service.CardRecommendService;
import com.solberix.plugin.conversation.service.ChatService;
import com.solberix.plugin.conversation.service.ConversationSessionService;
import com.solberix.plugin.conversation.service.ConversationSessionSubjectService;
import com.solberix.plugin.conversation.service.ConversationVoiceService;
import com.solberix.plugin.conversation.service.MetricService;
import com.solberix.plugin.conversation.service.SubjectMonitorPersistenceService;
import com.solberix.plugin.conversation.session.BIThreadLocalCleaner;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.plugin.conversation.util.RequestUtils;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.fr.base.core.IgnoreBytesInputStream;
import com.fr.base.core.ParseResult;
import com.fr.base.core.PostParseUtils;
import com.fr.decision.webservice.Response;
import com.fr.log.FineLoggerFactory;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PathVariable;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;
import com.fr.third.springframework.web.context.request.async.DeferredResult;

import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import lombok.Data;
import org.jetbrains.annotations.Nullable;

@ConversationVisitRefer(refer = "plugin-bi-intelligent-qa")
@RestController
@RequestMapping("/ai/conversation")
public class AIConversationController {
    /**
     * Service fields are assigned once in the constructor and shared by all requests this
     * controller instance handles.
     */
    private final ChatService chatService;
    private final ConversationSessionService sessionService;
    private final CopilotConnector copilotConnector;
    private final CardRecommendService cardRecommendService;
    private final ExceptionHandler aiExceptionHandler;
    private final MetricService metricService;
    private final SubjectMonitorPersistenceService monitorRecordService;
    private final ConversationSessionSubjectService conversationSessionSubjectService;
    private final ConversationVoiceService voiceService;

    /**
     * Bytes placed in front of the boundary text when building the trailer that the voice endpoint
     * strips from the upload stream.
     */
    private static final byte[] NEW_LINE_BYTES = {
            0x0d,
            0x0a
    };

    /**
     * Bytes appended after the boundary text in that same trailer.
     */
    private static final byte[] BOUNDARY_END = {
            0x2d,
            0x2d
    };


    /**
     * Beans are fetched from ConversationContext when the controller is created rather than
     * injected, so the context has to be able to supply every one of them at that moment.
     */
    public AIConversationController() {
        this.chatService = ConversationContext.getBean(ChatService.class);
        this.sessionService = ConversationContext.getBean(ConversationSessionService.class);
        this.copilotConnector = ConversationContext.getBean(CopilotConnector.class);
        this.cardRecommendService = ConversationContext.getBean(CardRecommendService.class);
        this.aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
        this.metricService = ConversationContext.getBean(MetricService.class);
        this.monitorRecordService = ConversationContext.getBean(SubjectMonitorPersistenceService.class);
        this.conversationSessionSubjectService = ConversationContext.getBean(ConversationSessionSubjectService.class);
        this.voiceService = ConversationContext.getBean(ConversationVoiceService.class);
    }

    /**
     * 数据总结
     *
     * @param request request
     * @return 总结结果
     */
    @PostMapping("/analysis/summary")
    public Response analysisSummary(HttpServletRequest request) {
        // The license check runs before the body is read, so an unlicensed call fails without
        // touching the request stream; any exception is turned into a response labelled "analysis
        // summary".
        return aiExceptionHandler.handleException(() -> {
            // license校验
            LicenseCheckHelper.checkAnalysisSummaryFunction();
            // The raw body string is passed unparsed to the chat service along with the caller's
            // authority.
            String body = RequestUtils.getRequestBody(request);
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            AnalysisSummaryDTO analysisSummaryDTO = chatService.copilotAnalysisSummary(body, userAuthority);
            return Response.ok(analysisSummaryDTO);
        }, "analysis summary");
    }

    /**
     * open session by subjectId
     *
     * @param request   request
     * @param subjectId 主题域packpath
     * @return session信息
     */
    @PostMapping("/open/session/subject/{subjectId}")
    public DeferredResult<Response> openSessionBySubjectId(HttpServletRequest request, @PathVariable String subjectId) {
        // The execution id embeds the subject id, so two different subjects produce two different
        // ids for DeferredResultExecutor.
        String execId = String.format("/open/session/subject/%s", subjectId);
        return DeferredResultExecutor.execute(execId, () -> aiExceptionHandler.handleException(
                () -> {
                    try {
                        UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
                        // A caller without manage rights on the subject pack gets
                        // SubjectNoAuthorityError before any session is opened, and
                        // handleException converts it into the error response.
                        if (!userAuthority.isManageablePack(PackNode.subject(subjectId))) {
                            throw new SubjectNoAuthorityError("subjectId is not authorized");
                        }
                        SessionDTO sessionDTO = sessionService.openSessionBySubjectId(subjectId, userAuthority);
                        return Response.ok(RequestUtils.toJSON(sessionDTO));
                    } finally {
                        // Runs whether the service succeeds or throws, on the thread executing the
                        // deferred task.
                        BIThreadLocalCleaner.clean();
                    }
                }, "open session error"
        ));
    }

    /**
     * open session by tagId
     *
     * @param request request
     * @param tagId   标签id
     * @return session信息
     */
    @PostMapping("/open/session/tag/{tagId}")
    public DeferredResult<Response> openSessionByTagId(HttpServletRequest request, @PathVariable String tagId) {
        String execId = String.format("/open/session/tag/%s", tagId);
        return DeferredResultExecutor.execute(execId, () -> aiExceptionHandler.handleException(
                () -> {
                    try {
                        UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
                        // Unlike the subject endpoint, no pack permission check is made here; the
                        // authority is only handed to the service.
                        SessionDTO sessionDTO = sessionService.openSessionByTagId(tagId, userAuthority);
                        return Response.ok(RequestUtils.toJSON(sessionDTO));
                    } finally {
                        BIThreadLocalCleaner.clean();
                    }

                }, "open session error"
        ));

    }

    /**
     * open session by query
     *
     * @param request request
     * @return 主题域信息和session信息
     */
    @PostMapping("/open/session")
    public DeferredResult<Response> openSession(HttpServletRequest request) {
        // The execution id is a fixed string, identical for every call regardless of the question
        // in the body.
        String execId = "/open/session";
        return DeferredResultExecutor.execute(execId, () -> aiExceptionHandler.handleException(
                () -> {
                    try {
                        String body = RequestUtils.getRequestBody(request);
                        // The body is bound to QuestionBean, whose question is marked nullable, so
                        // the service can receive a null question.
                        QuestionBean questionBean = JSONObject.parseObject(body, QuestionBean.class);
                        UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
                        // This endpoint returns the SessionDTO directly, whereas the tag and
                        // subject endpoints wrap it with RequestUtils.toJSON first.
                        SessionDTO sessionDTO = sessionService.openSessionByQuery(questionBean.getQuestion(), questionBean.getMode(), userAuthority);
                        return Response.ok(sessionDTO);
                    } finally {
                        BIThreadLocalCleaner.clean();
                    }

                }, "open session error"
        ));
    }


    /**
     * The metric DTO is bound from the JSON body; the user name comes from the request's
     * authority, not from the body.
     */
    @PostMapping("/operator/commit/metric")
    public Response commitMetric(@RequestBody ConversationOperatorMetricDTO metricDTO, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            metricService.commitUserOperatorMetric(metricDTO, UserAuthorityUtil.constructUser(request).getUserName());
            return Response.success();
        }, "click metric error");

    }

    @GetMapping("/copilot/alive")
    public Response copilotAlive() {
        // Any failure while probing the connector is reported as a successful response carrying
        // false, never as an error.
        return aiExceptionHandler.handleExceptionDefault(() -> {
            return Response.ok(copilotConnector.alive());
        }, () -> Response.ok(false), "copilot alive error");
    }


    /**
     * 异常检测
     *
     * @param request request
     * @return 异常检测结果
     */
    @PostMapping("/outlier/check")
    public Response checkOutliers(HttpServletRequest request) {
        // On a license failure or a malformed array the fallback also yields Response.ok(false),
        // so callers cannot tell "no outliers" from a failure by status alone.
        return aiExceptionHandler.handleExceptionDefault(() -> {
            LicenseCheckHelper.checkAbnormalDetectionFunction();
            String body = RequestUtils.getRequestBody(request);
            // The body must be a JSON array of FieldDataDTO objects, not an object wrapping one.
            List<FieldDataDTO> dataDTOS = JSONArray.parseArray(body, FieldDataDTO.class);
            List<AbnormalDataDTO> abnormalDataDTOS = chatService.checkOutliers(dataDTOS);
            return Response.ok(abnormalDataDTOS);

        }, () -> Response.ok(false), "check outlier data error");
    }

    @PostMapping("/feedback")
    public Response feedback(@RequestBody FeedbackRequestBean requestBean, HttpServletRequest request) {
        // The whole request bean is serialized into the info log before any other processing.
        FineLoggerFactory.getLogger().info("[AIConversationController] feedback: " + ConversationMapper.write(requestBean));
        // Returns error code 0002 if the exception handler bean was not resolved, instead of
        // failing on the call below.
        if (aiExceptionHandler == null) {
            return Response.error("0002", "aiExceptionHandler is null");
        }
        return aiExceptionHandler.handleException(() -> {
            // The user name used for the metric comes from the authenticated request; the userName
            // field in the body is ignored.
            String userName = UserAuthorityUtil.constructUser(request).getUserName();
            // The metric is committed before the monitor record, so if this call throws,
            // recordFeedback is never reached.
            metricService.commitFeedbackMetric(requestBean.getQuestion(), requestBean.getSubjectId(),
                    userName, requestBean.getIntent(), requestBean.getBehaviours(), requestBean.getChartType(),
                    requestBean.getFeedbacks());
            // 调用监控平台上报用户反馈结果
            monitorRecordService.recordFeedback(requestBean.getQueryId(), requestBean.getSubjectId(), requestBean.getFeedbacks());
            return Response.success();
        }, "feedback error");

    }

    /**
     * 获取推荐案例列表
     *
     * @param request request
     * @return 推荐的案例列表
     */
    @GetMapping("/cards/recommend")
    public Response recommendCards(HttpServletRequest request) {
        // Recommendation failures fall back to Response.ok(false) rather than an error response.
        return aiExceptionHandler.handleExceptionDefault(
                () -> Response.ok(this.cardRecommendService.recommendCards(UserAuthorityUtil.constructUser(request))),
                () -> Response.ok(false),
                "recommendCards error");

    }

    /**
     * 语音转文字
     *
     * @param request multipart/form-data 请求，内容为语音文件
     * @return 语音转文字结果
     */
    @PostMapping("/voice/send")
    public Response getVoiceText(HttpServletRequest request) {
        // This endpoint bypasses the ExceptionHandler: every exception is logged and returned as
        // error code 7004 with the exception message.
        try {
            String contentType = request.getContentType();
            // 校验请求类型
            if (contentType == null || !contentType.contains("multipart/form-data")) {
                return Response.error("400", "Request must be multipart/form-data");
            }
            InputStream inputStream = request.getInputStream();
            // parse reads from the raw stream and provides the boundary; the same stream object is
            // then wrapped, so transcription continues from where parse stopped. The ignored
            // sequence is NEW_LINE_BYTES, then the boundary bytes, then BOUNDARY_END: for a
            // three-byte boundary that is 2 + 3 + 2 = 7 bytes.
            ParseResult parseResult = PostParseUtils.parse(inputStream, request.getCharacterEncoding());
            // 跳过结尾的 "\r\n--boundary--"
            InputStream finalInputStream = new IgnoreBytesInputStream(inputStream,
                    concat(concat(NEW_LINE_BYTES, parseResult.getBoundary().getBytes()), BOUNDARY_END));
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // The wrapped stream and the caller's user name go to the voice service, which returns
            // the recognized text.
            String text = voiceService.transferVoiceToText(finalInputStream, userAuthority.getUserName());
            return Response.ok(text);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("get voice text error:", e);
            return Response.error("7004", e.getMessage());
        }

    }

    /**
     * Binds the JSON body of /open/session; question and mode are forwarded together to
     * openSessionByQuery.
     */
    @Data
    private static class QuestionBean {
        @Nullable
        private String question;
        private String mode;
    }

    @Data
    private static class FieldDataBean {
        private List<FieldDataDTO> data;
    }

    /**
     * Binds the JSON body of /feedback; queryId, subjectId and feedbacks go to the monitor record,
     * while question, intent, behaviours and chartType feed the metric.
     */
    @Data
    private static class FeedbackRequestBean {
        private String question;
        private String subjectId;
        private String queryId;
        private String userName;
        private Object intent;
        private String behaviours;
        private String chartType;
        private List<FeedbackDetailBean> feedbacks;
        private String queryType;
    }

    /**
     * Allocates an array of combined length and copies a then b into it, leaving both inputs
     * untouched; lengths 2 and 3 give a 5-byte result with b starting at index 2.
     */
    private byte[] concat(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
