/*
 * Serves the general assistant's HTTP endpoints for one dashboard-generation conversation. They
 * cover opening a session, streaming reasoning, generating a dashboard, accepting or revoking it
 * and closing the session, plus input pre-checking and metric recording. Each handler builds the
 * caller's authority from the request and delegates to services taken from the conversation
 * context. The chat session id comes from RequestUtils and the edit session id from the
 * subjectEditSessionId header. Several handlers return a DeferredResult from
 * DeferredResultExecutor, and most wrap their work in the exception handler, whose result is the
 * Response sent back. The /ai/general prefix is accepted by the cluster redirect provider.
 */
package com.solberix.plugin.assistant.general;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.cell.user.authority.structure.PackNode;
import com.solberix.common.etl.api.helper.SubjectEditSessionManager;
import com.solberix.plugin.assistant.general.dto.GeneralDashboardDTO;
import com.solberix.plugin.assistant.general.dto.GeneralPreCheckDTO;
import com.solberix.plugin.assistant.general.dto.GeneralThinkingDTO;
import com.solberix.plugin.conversation.async.DeferredResultExecutor;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.SessionDTO;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.lic.LicenseCheckHelper;
import com.solberix.plugin.conversation.service.AIGeneralMetricService;
import com.solberix.plugin.conversation.service.AIGeneralService;
import com.solberix.plugin.conversation.service.ConversationSessionService;
import com.solberix.plugin.conversation.session.BIThreadLocalCleaner;
import com.solberix.plugin.conversation.util.RequestUtils;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.fr.decision.webservice.Response;
import com.fr.log.FineLoggerFactory;
import com.fr.third.springframework.web.bind.annotation.PathVariable;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;
import com.fr.third.springframework.web.context.request.async.DeferredResult;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;
import lombok.Data;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@RestController
@RequestMapping("/ai/general")
public class AIGeneralController {
    /**
     * Ten minutes in milliseconds (10 × 60 × 1000 = 600,000), used as the thinking stream's
     * timeout.
     */
    public static final long SSE_TIMEOUT = 600_000L;
    /**
     * Services are fetched when the controller is constructed, so the conversation context must
     * already be able to supply them at that point.
     */
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
    private final AIGeneralService aiGeneralService = ConversationContext.getBean(AIGeneralService.class);
    private final AIGeneralMetricService metricService = ConversationContext.getBean(AIGeneralMetricService.class);
    private final ConversationSessionService conversationSessionService = ConversationContext.getBean(ConversationSessionService.class);

    @PostMapping(value = "/dashboard/thinking", produces = "text/event-stream")
    public SseEmitter getDashboardThinking(HttpServletRequest request, @RequestBody GeneralThinkingDTO generalParamDTO,
                                           HttpServletResponse response) throws Exception {
        response.setHeader("X-Accel-Buffering", "no");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Connection", "keep-alive");
        // Registers the edit session id before streaming starts; no other handler in this
        // controller does so.
        SubjectEditSessionManager.registerSessionId(request.getHeader("subjectEditSessionId"));

        // 设置超时时间为10分钟
        SseEmitter emitter = new SseEmitter(SSE_TIMEOUT);
        String chatSessionId = RequestUtils.getChatSessionId(request);
        String sessionId = request.getHeader("subjectEditSessionId");
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
        // There is no try/catch here, unlike the document stream. An exception from the service
        // propagates out of the handler before lifecycle callbacks are attached.
        aiGeneralService.getGeneralThinking(emitter, userAuthority, generalParamDTO, chatSessionId, sessionId);
        setupEmitterLifecycle(emitter);
        return emitter;
    }

    @PostMapping(value = "/dashboard")
    public DeferredResult<Response> generalDashboard(HttpServletRequest request, @RequestBody GeneralDashboardDTO generalDashboardDTO) {
        // Checked exceptions from the service are wrapped in RuntimeException so they can leave
        // the lambda and reach the exception handler, which is given the message "general
        // dashboard error".
        return DeferredResultExecutor.execute("/dashboard", () -> aiExceptionHandler.handleException(() -> {
            try {
                String chatSessionId = RequestUtils.getChatSessionId(request);
                String sessionId = request.getHeader("subjectEditSessionId");
                UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
                aiGeneralService.generalDashboard(userAuthority, generalDashboardDTO, chatSessionId, sessionId);
                return Response.success();
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                // Clears thread-local state whether the call succeeds or fails, so nothing from
                // this call stays on the thread that ran it.
                BIThreadLocalCleaner.clean();
            }
        }, "general dashboard error"));
    }

    @PostMapping("/open/session/subject/{subjectId}")
    public DeferredResult<Response> openSession(HttpServletRequest request, @PathVariable String subjectId) {
        return DeferredResultExecutor.execute("/ai/general/open/session/subject/", () -> aiExceptionHandler.handleException(() -> {
            try {
                UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
                // Rejects the call unless the user can manage the subject's pack node. The
                // RuntimeException goes to the exception handler and no session is opened.
                if (!userAuthority.isManageablePack(PackNode.subject(subjectId))) {
                    throw new RuntimeException("subjectId is not authorized");
                }
                String sessionId = request.getHeader("subjectEditSessionId");
                SessionDTO sessionDTO = aiGeneralService.openSessionBySubjectId(subjectId, sessionId, userAuthority);
                // The session DTO is serialised to JSON as the response payload.
                return Response.ok(RequestUtils.toJSON(sessionDTO));
            } finally {
                BIThreadLocalCleaner.clean();
            }
        }, "open session error"));
    }

    @PostMapping("/close/session")
    public Response closeSession(HttpServletRequest request) {
        // Runs on the request thread, not deferred. The chat session is closed for the
        // AI_ASSISTANT function.
        return aiExceptionHandler.handleException(() -> {
            try {
                String chatSessionId = RequestUtils.getChatSessionId(request);
                conversationSessionService.closeSession(chatSessionId, AIFunction.AI_ASSISTANT);
                return Response.success();
            } finally {
                BIThreadLocalCleaner.clean();
            }
        }, "close session error");
    }

    @PostMapping("/precheck")
    public DeferredResult<Response> preCheck(HttpServletRequest request, @RequestBody GeneralPreCheckDTO generalPreCheckDTO) throws Exception {
        return DeferredResultExecutor.execute("/precheck", () -> aiExceptionHandler.handleException(() -> {
            // The license check sits inside the handled block, so anything it throws reaches the
            // exception handler rather than leaving the method as in the document stream.
            LicenseCheckHelper.checkAIAssistantFunction();
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // Success is returned whenever the service call completes without throwing; only the
            // user input and table names are passed on.
            aiGeneralService.generalPreCheck(generalPreCheckDTO.getUserInput(), generalPreCheckDTO.getTableNames(), userAuthority);
            return Response.success();
        }, "refuse verify error"));
    }

    /**
     * Same behaviour as in the document stream controller: a timeout is logged as an error and the
     * emitter is completed normally.
     */
    private void setupEmitterLifecycle(SseEmitter emitter) {
        emitter.onCompletion(() -> FineLoggerFactory.getLogger().info("SSE connection completed"));
        emitter.onTimeout(() -> {
            FineLoggerFactory.getLogger().error("SSE connection timed out");
            emitter.complete();
        });
    }

    @PostMapping("/dashboard/revoke")
    public DeferredResult<Response> revokeGeneralResult(HttpServletRequest request) {
        // Revoke runs deferred while accept below runs on the request thread. Both identify the
        // result by chat session id and the current user.
        return DeferredResultExecutor.execute("/dashboard/revoke", () -> aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            aiGeneralService.revokeGeneralResult(chatSessionId, userAuthority);
            return Response.success();
        }, "revoke general result error"));
    }

    @PostMapping("/dashboard/accept")
    public Response acceptGeneralResult(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            aiGeneralService.acceptGeneralResult(chatSessionId, userAuthority);
            return Response.success();
        }, "close session error");
    }

    @PostMapping("/metric")
    public Response recordMetric(HttpServletRequest request, @RequestBody FrontMetricDTO dto) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // The metric is attributed to the user name from the request's authority, and the body
            // is passed through as a raw string.
            metricService.commitGeneralFrontMetric(dto.getMetricId(), dto.getFunction(), dto.getBody(), userAuthority.getUserName());
            return Response.success();
        }, "record metric error");
    }

    @Data
    static class FrontMetricDTO {
        private String metricId;
        private String function;
        private String body;

        public FrontMetricDTO() {
        }
    }
}
