/*
 * Serves the HTTP endpoints of a dashboard chat: opening and closing a session, streaming asset
 * retrieval over server-sent events, confirming a task, recommending cards and recording operator
 * metrics. The five services are fetched from ConversationContext in the constructor and shared by
 * every handler. openSession creates a random id and registers it with the session service, while
 * assetRetrieval and closeSession take the chat session id from the request. Every handler except
 * assetRetrieval runs inside the exception handler with a short label and returns a Response.
 */
package com.solberix.plugin.chat.dashboard;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.dto.reponse.ChatStreamRequestDTO;
import com.solberix.plugin.ai.base.service.ChatStreamService;
import com.solberix.plugin.chat.dashboard.dto.metric.ChatDashboardOperatorMetricDTO;
import com.solberix.plugin.chat.dashboard.service.DashboardSessionService;
import com.solberix.plugin.conversation.annotation.ConversationVisitRefer;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.service.CardRecommendService;
import com.solberix.plugin.conversation.service.MetricService;
import com.solberix.plugin.conversation.util.RequestUtils;
import com.solberix.plugin.conversation.util.SSEUtils;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.fr.decision.webservice.Response;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;
import lombok.Data;

import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@RestController
@ConversationVisitRefer(refer = "plugin-bi-intelligent-qa")
@RequestMapping("/ai/chat/dashboard")
public class ChatDashboardSessionController {

    private final ChatStreamService chatService;
    private final ExceptionHandler aiExceptionHandler;
    private final CardRecommendService cardRecommendService;
    private final MetricService metricService;
    private final DashboardSessionService dashboardSessionService;

    /**
     * Beans are resolved once here, so ConversationContext must already hold all five when the
     * controller is created.
     */
    public ChatDashboardSessionController() {
        this.chatService = ConversationContext.getBean(ChatStreamService.class);
        this.aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
        this.cardRecommendService = ConversationContext.getBean(CardRecommendService.class);
        this.metricService = ConversationContext.getBean(MetricService.class);
        this.dashboardSessionService = ConversationContext.getBean(DashboardSessionService.class);
    }

    @PostMapping(value = "/asset/retrieval", produces = "text/event-stream")
    public SseEmitter assetRetrieval(@RequestBody ChatStreamRequestDTO retrievalRequestDTO, HttpServletRequest request, HttpServletResponse response) {
        // Turns off proxy buffering and caching and keeps the connection open, so each event
        // reaches the client as it is sent rather than in one batch at the end.
        response.setHeader("X-Accel-Buffering", "no");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Connection", "keep-alive");
        // The session id read from the request overwrites any id sent in the body, so the chat
        // call always works on the request's session.
        String chatSessionId = RequestUtils.getChatSessionId(request);
        retrievalRequestDTO.setSessionId(chatSessionId);
        // The timeout is 1,800,000 ms, which is 30 minutes, after which the stream times out.
        SseEmitter emitter = new SseEmitter(1800000L);
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
        // A fresh random query id is made for every retrieval call and passed to the chat service
        // along with the caller's authority and the emitter.
        String queryId = UUID.randomUUID().toString();
        chatService.chat(retrievalRequestDTO, queryId, userAuthority, emitter);
        SSEUtils.setupEmitterLifecycle(emitter);
        return emitter;
    }

    /**
     * Forwards the body's parameters, query id and task id to the chat service, and runs the call
     * through the exception handler with the label "confirm error".
     */
    @PostMapping("/asset/confirm")
    public Response confirm(@RequestBody ConfirmRequest request) {
        return aiExceptionHandler.handleException(() -> {
            chatService.confirm(request.getParams(), request.getQueryId(), request.getTaskId());
            return Response.success();
        }, "confirm error");
    }

    @GetMapping("/cards/recommend")
    public Response refreshChart(HttpServletRequest request) {
        // Returns the recommended dashboard cards wrapped in Response.ok, and the request itself
        // is not read.
        return aiExceptionHandler.handleException(() -> Response.ok(cardRecommendService.recommendDashboardCards()), "cards recommend error");
    }

    @PostMapping("/operator/commit/metric")
    public Response commitMetric(@RequestBody ChatDashboardOperatorMetricDTO metricRequestBean, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            // The user name comes from the authority built from the request, not from the metric
            // body.
            metricService.commitChatDashboardMetric(metricRequestBean, UserAuthorityUtil.constructUser(request).getUserName());
            return Response.success();
        }, "commit metric");
    }

    @PostMapping("/operator/commit/feedback")
    public Response commitFeedback(@RequestBody CommitFeedbackBean metricRequestBean, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {

            return Response.success();
        }, "commit metric");
    }

    @PostMapping("/open/session")
    public Response openSession(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            // The session id is made on the server as a random UUID, registered with the caller's
            // authority, and returned in the response.
            String sessionId = UUID.randomUUID().toString();
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            dashboardSessionService.openSession(sessionId, userAuthority);
            return Response.ok(sessionId);
        }, "open session");
    }

    @PostMapping("/close/session")
    public Response closeSession(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            // Closes the session whose id is read from the request, the same source that
            // assetRetrieval uses.
            String chatSessionId = RequestUtils.getChatSessionId(request);
            dashboardSessionService.closeSession(chatSessionId);
            return Response.success();
        }, "close session");
    }

    @Data
    private static class ConfirmRequest {
        private String queryId;
        private String taskId;
        private Map<String, Object> params;
    }

    @Data
    public static class CommitFeedbackBean {
        private String query;
        private boolean like;
    }
}
