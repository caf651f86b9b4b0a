/*
 * Serves the /ai/conversation REST endpoints: analysis summaries, session opening, metric and
 * feedback submission, Copilot liveness, outlier detection and card recommendations. Each handler
 * builds a UserAuthority from the servlet request where it needs one, reads or binds the JSON
 * body, calls a service looked up from ConversationContext, and wraps the result in a Response.
 * All handlers run their work inside the shared ExceptionHandler. Some use handleExceptionDefault,
 * which also receives a supplier of Response.ok(false) as the default. The three session endpoints
 * clear thread-local BI state in a finally block.
 */
package com.solberix.plugin.conversation;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.feedback.FeedbackDetailBean;
import com.solberix.plugin.conversation.connector.CopilotConnector;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.AbnormalDataDTO;
import com.solberix.plugin.conversation.dto.AnalysisSummaryDTO;
import com.solberix.plugin.conversation.dto.ConversationOperatorMetricDTO;
import com.solberix.plugin.conversation.dto.FieldDataDTO;
import com.solberix.plugin.conversation.dto.SessionDTO;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.lic.LicenseCheckHelper;
import com.solberix.plugin.conversation.service.CardRecommendService;
import com.solberix.plugin.conversation.service.ChatService;
import com.solberix.plugin.conversation.service.ConversationSessionSubjectService;
import com.solberix.plugin.conversation.service.MetricService;
import com.solberix.plugin.conversation.service.MonitorRecordService;
import com.solberix.plugin.conversation.session.BIThreadLocalCleaner;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.plugin.conversation.util.RequestUtils;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.fr.decision.webservice.Response;
import com.fr.decision.webservice.annotation.VisitRefer;
import com.fr.log.FineLoggerFactory;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PathVariable;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import lombok.Data;
import org.jetbrains.annotations.Nullable;

@RestController
@VisitRefer(refer = "plugin-bi-intelligent-qa")
@RequestMapping("/ai/conversation")
public class AIConversationController {
    /**
     * The service lookups run once, when the controller instance is constructed, so every request
     * reuses the same service objects.
     */
    private final ChatService chatService = ConversationContext.getBean(ChatService.class);

    private final CopilotConnector copilotConnector = ConversationContext.getBean(CopilotConnector.class);

    private final CardRecommendService cardRecommendService = ConversationContext.getBean(CardRecommendService.class);

    /**
     * Every endpoint routes its work through this handler, passing the work as a lambda and an
     * error label string.
     */
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);

    private final MetricService metricService = ConversationContext.getBean(MetricService.class);


    private final MonitorRecordService monitorRecordService = ConversationContext.getBean(MonitorRecordService.class);

    private final ConversationSessionSubjectService conversationSessionSubjectService = ConversationContext.getBean(ConversationSessionSubjectService.class);

    /**
     * 开启分析总结
     *
     * @param request Request请求
     * @return 分析总结
     */
    @PostMapping("/analysis/summary")
    public Response analysisSummary(HttpServletRequest request) {
        // The license check is the first step in the lambda, so a failing check stops the request
        // before the body is read or the summary service is called.
        return aiExceptionHandler.handleException(() -> {
            LicenseCheckHelper.checkAnalysisSummaryFunction();

            // The raw body string goes to copilotAnalysisSummary unparsed, so the service owns its
            // format.
            String requestBody = RequestUtils.getRequestBody(request);
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);

            AnalysisSummaryDTO analysisSummaryDTO = chatService.copilotAnalysisSummary(requestBody, userAuthority);

            return Response.ok(analysisSummaryDTO);
        }, "analysis summary");
    }

    /**
     * 开启编辑会话
     *
     * @param request 请求
     * @return {@link Response}
     */
    @PostMapping("/open/edit/session")
    public Response openEditSession(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            // The finally block runs BIThreadLocalCleaner.clean inside the lambda, so the cleanup
            // happens whether the service returns or throws, before the handler builds the
            // response.
            try {

                String requestBody = RequestUtils.getRequestBody(request);
                // The body binds to OpenSubjectSessionBean; question and subjectId are marked
                // nullable and are passed on as bound.
                OpenSubjectSessionBean editSession = JSONObject.parseObject(requestBody, OpenSubjectSessionBean.class);
                return Response.ok(conversationSessionSubjectService.openSubjectEditSession(editSession.getQuestion(), editSession.getSubjectId(), UserAuthorityUtil.constructUser(request)));
            } finally {
                BIThreadLocalCleaner.clean();
            }
        }, "open edit session error");
    }

    /**
     * Opens a session from the question and mode in the JSON body, then clears thread-local state
     * as the edit-session endpoint does.
     */
    @PostMapping("/v5/cache/open/session")
    public Response openSession(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            try {
                String requestBody = RequestUtils.getRequestBody(request);
                QuestionBean questionBean = JSONObject.parseObject(requestBody, QuestionBean.class);

                UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);

                SessionDTO sessionDTO = chatService.openSession(questionBean.getQuestion(), questionBean.getMode(), userAuthority);

                return Response.ok(sessionDTO);
            } finally {
                BIThreadLocalCleaner.clean();
            }
        }, "open session error");
    }

    /**
     * The subject id comes from the URL path, not the body. Unlike openSession, the DTO is
     * converted with RequestUtils.toJSON before it is wrapped.
     */
    @PostMapping("/v5/cache/open/session/{subjectId}")
    public Response openSubjectSession(@PathVariable String subjectId, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            try {
                UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);

                SessionDTO sessionDTO = chatService.openSubjectSession(subjectId, userAuthority);

                return Response.ok(RequestUtils.toJSON(sessionDTO));
            } finally {
                BIThreadLocalCleaner.clean();
            }
        }, "open session error");
    }


    /**
     * 提交指标
     *
     * @param metric  指标
     * @param request 请求
     * @return {@link Response}
     */
    @PostMapping("/operator/commit/metric")
    public Response commitMetric(@RequestBody ConversationOperatorMetricDTO metric, HttpServletRequest request) {
        // The framework binds the metric from the body, and only the caller's user name is passed
        // along with it.
        return aiExceptionHandler.handleException(() -> {
            metricService.commitUserOperatorMetric(metric, UserAuthorityUtil.constructUser(request).getUserName());
            return Response.success();
        }, "click metric error");
    }


    /**
     * 与copilot 连通性检查
     *
     * @return 是否存活
     */
    @GetMapping("/copilot/alive")
    public Response copilotAlive() {
        // The second supplier gives handleExceptionDefault the default response
        // Response.ok(false), so a liveness failure reports false under the "copilot alive error"
        // label.
        return aiExceptionHandler.handleExceptionDefault(() -> {
            return Response.ok(copilotConnector.alive());
        }, () -> Response.ok(false), "copilot alive error");
    }


    /**
     * 异常点检测
     *
     * @param request 请求
     * @return {@link Response}
     */
    @PostMapping("/outlier/check")
    public Response checkOutliers(HttpServletRequest request) {
        return aiExceptionHandler.handleExceptionDefault(() -> {
            // The license check runs in the same lambda as the detection, so anything it raises
            // goes through handleExceptionDefault with the Response.ok(false) default.
            LicenseCheckHelper.checkAbnormalDetectionFunction();
            String requestBody = RequestUtils.getRequestBody(request);

            // The body must be a bare JSON array of FieldDataDTO objects, for example
            // [{...},{...}], not an object with a data key.
            List<FieldDataDTO> dataDTOS = JSONArray.parseArray(requestBody, FieldDataDTO.class);

            List<AbnormalDataDTO> outliers = chatService.checkOutliers(dataDTOS);

            return Response.ok(outliers);
        }, () -> Response.ok(false), "check outlier data error");
    }


    @PostMapping("/feedback")
    public Response feedback(@RequestBody FeedbackRequestBean requestBean, HttpServletRequest request) {
        // The full request bean is logged before any handling, so the log entry exists even if the
        // later steps fail.
        FineLoggerFactory.getLogger().info("[AIConversationController] feedback: " + ConversationMapper.write(requestBean));
        // This is the only endpoint that checks the handler for null. On null it returns error
        // code "0002" with a message instead of doing any work.
        if (aiExceptionHandler == null) {
            return Response.error("0002", "aiExceptionHandler is null");
        }

        return aiExceptionHandler.handleException(() -> {
            // The user name is taken from the authority built from the request, not from the
            // userName field in the body.
            String userName = UserAuthorityUtil.constructUser(request).getUserName();
            // The metric is committed before the monitor record, so if commitFeedbackMetric
            // throws, recordFeedback is not reached.
            metricService.commitFeedbackMetric(requestBean.getQuestion(), requestBean.getSubjectId(), userName, requestBean.getIntent(), requestBean.getBehaviours(), requestBean.getChartType(), requestBean.getFeedbacks());
            // The monitor record is keyed by queryId and subjectId and reuses the same feedbacks
            // list as the metric call.
            monitorRecordService.recordFeedback(requestBean.getQueryId(), requestBean.getSubjectId(), requestBean.getFeedbacks());
            return Response.success();
        }, "feedback error");
    }

    /**
     * 推荐卡片
     *
     * @return {@link Response}
     */
    @GetMapping("/cards/recommend")
    public Response recommendCards(HttpServletRequest request) {
        // The recommendations are built for the user taken from the request, with
        // Response.ok(false) as the default response.
        return aiExceptionHandler.handleExceptionDefault(() ->
                Response.ok(cardRecommendService.recommendCards(UserAuthorityUtil.constructUser(request))), () -> Response.ok(false), "recommendCards error");
    }


    @Data
    private static class FieldDataBean {
        private List<FieldDataDTO> data;
    }

    /**
     * Binding target for the openSession body; mode is passed to chatService.openSession next to
     * the question.
     */
    @Data
    private static class QuestionBean {
        @Nullable
        private String question;
        private String mode;
    }

    @Data
    private static class OpenSubjectSessionBean {
        @Nullable
        private String question;

        @Nullable
        private String subjectId;
    }

    @Data
    private static class FeedbackRequestBean {
        private String question;

        private String subjectId;

        private String queryId;

        private String userName;

        /**
         * intent is typed Object so any JSON value can bind, and it is handed to
         * commitFeedbackMetric as given.
         */
        private Object intent;

        private String behaviours;

        private String chartType;

        /**
         * The feedback details are passed to both the metric service and the monitor record
         * service.
         */
        private List<FeedbackDetailBean> feedbacks;

        private String queryType;
    }
}
