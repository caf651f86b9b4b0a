/*
 * Serves the AI general dashboard endpoints under /ai/general. Each handler builds a UserAuthority
 * from the request and passes it, along with the chat session id from RequestUtils or the
 * subjectEditSessionId header or both, to a service taken from ConversationContext. Dashboard
 * thinking is streamed through an SseEmitter. Dashboard generation, opening a session, pre-check
 * and revoke run through DeferredResultExecutor and return a DeferredResult, while the remaining
 * handlers answer on the calling thread. Failures go through ExceptionHandler with a message per
 * endpoint, and several handlers clear thread-local state with BIThreadLocalCleaner in a finally
 * block.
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

import javax.servlet.http.HttpServletRequest;

@RestController
@RequestMapping({"/ai/general"})
public class AIGeneralController {
    // 600000 ms = 10 minutes.
    public static final long SSE_TIMEOUT = 600000L;
    // All four services are fetched once at construction and shared by every request this
    // controller handles.
    private final ExceptionHandler aiExceptionHandler = (ExceptionHandler) ConversationContext.getBean(ExceptionHandler.class);
    private final AIGeneralService aiGeneralService = (AIGeneralService) ConversationContext.getBean(AIGeneralService.class);
    private final AIGeneralMetricService metricService = (AIGeneralMetricService) ConversationContext.getBean(AIGeneralMetricService.class);
    private final ConversationSessionService conversationSessionService = (ConversationSessionService) ConversationContext.getBean(ConversationSessionService.class);

    public AIGeneralController() {
    }

    @PostMapping(
            value = {"/dashboard/thinking"},
            produces = {"text/event-stream"}
    )
    public SseEmitter getDashboardThinking(HttpServletRequest request,
                                           @RequestBody GeneralThinkingDTO generalParamDTO) throws Exception {
        // The edit session id is registered with SubjectEditSessionManager before the stream
        // starts.
        String sessionId = request.getHeader("subjectEditSessionId");
        SubjectEditSessionManager.registerSessionId(sessionId);

        SseEmitter emitter = new SseEmitter(SSE_TIMEOUT);
        String chatSessionId = RequestUtils.getChatSessionId(request);
        // This reads the same header again, so sessionId1 holds the same value as sessionId.
        String sessionId1 = request.getHeader("subjectEditSessionId");
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);

        // The service receives the emitter, and this method returns it right afterwards, so the
        // response stays open for the events the service sends.
        this.aiGeneralService.getGeneralThinking(emitter, userAuthority, generalParamDTO, chatSessionId, sessionId1);
        // Completion and timeout hooks are attached after the service call, just before the
        // emitter is returned.
        setupEmitterLifecycle(emitter);
        return emitter;
    }

    @PostMapping({"/dashboard"})
    public DeferredResult<Response> generalDashboard(final HttpServletRequest request, @RequestBody GeneralDashboardDTO generalDashboardDTO) {
        // The work runs through DeferredResultExecutor under the key "/dashboard", and the
        // Response is delivered through the DeferredResult once the task ends.
        return DeferredResultExecutor.execute("/dashboard", () -> {
            return this.aiExceptionHandler.handleException(() -> {
                // Checked exceptions from the service are wrapped in RuntimeException so they can
                // leave the lambda and reach the exception handler.
                try {
                    String chatSessionId = RequestUtils.getChatSessionId(request);
                    String sessionId = request.getHeader("subjectEditSessionId");
                    UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
                    this.aiGeneralService.generalDashboard(userAuthority, generalDashboardDTO, chatSessionId, sessionId);
                    return Response.success();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    // Thread-local state is cleared in finally, both after a normal return and
                    // after an exception.
                    BIThreadLocalCleaner.clean();
                }
            }, "general dashboard error");
        });
    }

    @PostMapping({"/open/session/subject/{subjectId}"})
    public DeferredResult<Response> openSession(final HttpServletRequest request, @PathVariable final String subjectId) {
        // Unlike the other deferred handlers, this one passes a full path prefix as its key.
        return DeferredResultExecutor.execute("/ai/general/open/session/subject/", () -> {
            return this.aiExceptionHandler.handleException(() -> {
                try {
                    UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
                    // The user must be able to manage the subject's pack node; otherwise a
                    // RuntimeException reaches the exception handler and no session is opened.
                    if (!userAuthority.isManageablePack(PackNode.subject(subjectId))) {
                        throw new RuntimeException("subjectId is not authorized");
                    } else {
                        String sessionId = request.getHeader("subjectEditSessionId");
                        SessionDTO sessionDTO = this.aiGeneralService.openSessionBySubjectId(subjectId, sessionId, userAuthority);
                        // The opened session is returned as JSON inside Response.ok.
                        return Response.ok(RequestUtils.toJSON(sessionDTO));
                    }
                } finally {
                    BIThreadLocalCleaner.clean();
                }
            }, "open session error");
        });
    }

    @PostMapping({"/close/session"})
    public Response closeSession(final HttpServletRequest request) {
        // Runs on the calling thread, closes the chat session for the AI_ASSISTANT function, and
        // clears thread-local state in finally.
        return this.aiExceptionHandler.handleException(() -> {
            try {
                String chatSessionId = RequestUtils.getChatSessionId(request);
                this.conversationSessionService.closeSession(chatSessionId, AIFunction.AI_ASSISTANT);
                return Response.success();
            } finally {
                BIThreadLocalCleaner.clean();
            }
        }, "close session error");
    }

    @PostMapping({"/precheck"})
    public DeferredResult<Response> preCheck(HttpServletRequest request, @RequestBody GeneralPreCheckDTO generalPreCheckDTO) throws Exception {
        // Checks the user input against the given table names; success means the service returned
        // without throwing. Errors are reported with "refuse verify error".
        return DeferredResultExecutor.execute("/precheck", () -> {
            return this.aiExceptionHandler.handleException(() -> {
                UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
                this.aiGeneralService.generalPreCheck(generalPreCheckDTO.getUserInput(), generalPreCheckDTO.getTableNames(), userAuthority);
                return Response.success();
            }, "refuse verify error");
        });
    }

    // Logs when the stream completes; on timeout it logs an error and completes the emitter so the
    // stream ends.
    private void setupEmitterLifecycle(SseEmitter emitter) {
        emitter.onCompletion(() -> FineLoggerFactory.getLogger().info("SSE connection completed"));
        emitter.onTimeout(() -> {
            FineLoggerFactory.getLogger().error("SSE connection timed out");
            emitter.complete();
        });
    }


    @PostMapping({"/dashboard/revoke"})
    public DeferredResult<Response> revokeGeneralResult(final HttpServletRequest request) {
        // Runs in the deferred executor; the service revokes the generated result for this chat
        // session and user.
        return DeferredResultExecutor.execute("/dashboard/revoke", () -> {
            return this.aiExceptionHandler.handleException(() -> {
                String chatSessionId = RequestUtils.getChatSessionId(request);
                UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
                this.aiGeneralService.revokeGeneralResult(chatSessionId, userAuthority);
                return Response.success();
            }, "revoke general result error");
        });
    }

    @PostMapping({"/dashboard/accept"})
    public Response acceptGeneralResult(final HttpServletRequest request) {
        // Runs on the calling thread and hands the chat session and user to the service to accept
        // the generated result.
        return this.aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            this.aiGeneralService.acceptGeneralResult(chatSessionId, userAuthority);
            return Response.success();
        }, "close session error");
    }

    @PostMapping({"/metric"})
    public Response recordMetric(HttpServletRequest request, @RequestBody FrontMetricDTO dto) {
        // Commits a metric sent by the front end: the DTO's id, function and body strings, plus
        // the user name taken from the authority.
        return this.aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            this.metricService.commitGeneralFrontMetric(dto.getMetricId(), dto.getFunction(), dto.getBody(), userAuthority.getUserName());
            return Response.success();
        }, "record metric error");
    }

    // Request body for recordMetric, filled through its setters; all three fields are strings and
    // may be null.
    static class FrontMetricDTO {
        private String metricId;
        private String function;
        private String body;

        public FrontMetricDTO() {
        }

        public String getMetricId() {
            return this.metricId;
        }

        public String getFunction() {
            return this.function;
        }

        public String getBody() {
            return this.body;
        }

        public void setMetricId(String metricId) {
            this.metricId = metricId;
        }

        public void setFunction(String function) {
            this.function = function;
        }

        public void setBody(String body) {
            this.body = body;
        }

        /**
         * Two objects are equal when the other one is a FrontMetricDTO whose canEqual accepts this
         * one and all three fields match, with two nulls counting as a match.
         */
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            } else if (!(o instanceof FrontMetricDTO)) {
                return false;
            } else {
                FrontMetricDTO other = (FrontMetricDTO) o;
                if (!other.canEqual(this)) {
                    return false;
                } else {
                    // A matching metricId, including both null, breaks out of this block and skips
                    // the return false below.
                    checkMetricId:
                    {
                        Object this$metricId = this.getMetricId();
                        Object other$metricId = other.getMetricId();
                        if (this$metricId == null) {
                            if (other$metricId == null) {
                                break checkMetricId;
                            }
                        } else if (this$metricId.equals(other$metricId)) {
                            break checkMetricId;
                        }

                        return false;
                    }

                    Object this$function = this.getFunction();
                    Object other$function = other.getFunction();
                    if (this$function == null) {
                        if (other$function != null) {
                            return false;
                        }
                    } else if (!this$function.equals(other$function)) {
                        return false;
                    }

                    Object this$body = this.getBody();
                    Object other$body = other.getBody();
                    if (this$body == null) {
                        return other$body == null;
                    } else return this$body.equals(other$body);
                }
            }
        }

        /**
         * Lets equals ask the other object whether it accepts this one as a peer, so a subclass
         * that overrides it can refuse equality.
         */
        protected boolean canEqual(Object other) {
            return other instanceof FrontMetricDTO;
        }

        /**
         * Starts at 1, then for each field multiplies by 59 and adds the field's hash, or 43 for
         * null; with all three null this gives 102, then 6061, then 357642.
         */
        public int hashCode() {
            int PRIME = 59;
            int result = 1;
            Object $metricId = this.getMetricId();
            result = result * 59 + ($metricId == null ? 43 : $metricId.hashCode());
            Object $function = this.getFunction();
            result = result * 59 + ($function == null ? 43 : $function.hashCode());
            Object $body = this.getBody();
            result = result * 59 + ($body == null ? 43 : $body.hashCode());
            return result;
        }

        /**
         * The output includes the body text in full.
         */
        public String toString() {
            return "AIGeneralController.FrontMetricDTO(metricId=" + this.getMetricId() + ", function=" + this.getFunction() + ", body=" + this.getBody() + ")";
        }
    }
}
