/*
 * REST endpoints under /v1/ai/conversation/api that open a conversation session, ask a question in
 * it, fetch further pages of chart data and close it. Each handler runs its body as a lambda
 * inside aiExceptionHandler.handleException, together with a failure message. The chat session id
 * comes from the HTTP request through RequestUtils, not from the body, and the user is built from
 * the same request through UserAuthorityUtil. The usual order is openSession, then chat, then
 * chartPageData as often as needed, then closeSession.
 */
package com.solberix.plugin.conversation.api;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.annotation.ConversationVisitRefer;
import com.solberix.plugin.conversation.api.request.ChatRequestBean;
import com.solberix.plugin.conversation.api.request.OpenSessionRequestBean;
import com.solberix.plugin.conversation.api.response.OpenSessionResponse;
import com.solberix.plugin.conversation.api.service.ConversationApiService;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.data.bean.BaseChatPageDataRequest;
import com.solberix.plugin.conversation.dto.SessionDTO;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.error.ConversationWebError;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.exception.session.AISessionNotExistException;
import com.solberix.plugin.conversation.service.ChartDataService;
import com.solberix.plugin.conversation.service.ConversationSessionService;
import com.solberix.plugin.conversation.session.BIThreadLocalCleaner;
import com.solberix.plugin.conversation.session.ConversationSession;
import com.solberix.plugin.conversation.session.ConversationSessionManager;
import com.solberix.plugin.conversation.util.RequestUtils;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.utils.CollectionUtils;
import com.fr.decision.webservice.Response;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;

import javax.servlet.http.HttpServletRequest;

/**
 * The class-level ConversationVisitRefer carries a single refer entry and keeps the default AND
 * strategy.
 */
@RestController
@ConversationVisitRefer(
        refer = {
                "plugin-bi-intelligent-qa"
        }
)
@RequestMapping("/v1/ai/conversation/api")
public class AIConversationApiController {
    // These beans are fetched when the controller is constructed, so ConversationContext must be
    // able to supply all four by then.
    private final ExceptionHandler aiExceptionHandler =
            ConversationContext.getBean(ExceptionHandler.class);
    private final ConversationSessionService sessionService =
            ConversationContext.getBean(ConversationSessionService.class);
    private final ConversationApiService conversationApiService =
            ConversationContext.getBean(ConversationApiService.class);
    private final ChartDataService chartDataService =
            ConversationContext.getBean(ChartDataService.class);

    @PostMapping("/v5/cache/open/session")
    public Response openSession(@RequestBody OpenSessionRequestBean openSessionRequestBean, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            try {
                // query and subjectId may both be null, and no check is made here; the service
                // decides which one opens the session and rejects a request that has neither.
                SessionDTO sessionDTO = conversationApiService.openSession(
                        openSessionRequestBean.getQuery(),
                        openSessionRequestBean.getSubjectId(),
                        openSessionRequestBean.isDcMode(),
                        UserAuthorityUtil.constructUser(request)
                );
                // Only the session id and subject list from the DTO go back to the client.
                OpenSessionResponse openSessionResponse = OpenSessionResponse.fromSessionDTO(sessionDTO);
                return Response.ok(openSessionResponse);
            } finally {
                // The finally block clears thread-local state even when openSession throws, so
                // values set during this request do not stay on the worker thread for a later
                // request.
                BIThreadLocalCleaner.clean();
            }
        }, "open session error");
    }

    @PostMapping("/session/chat")
    public Response chat(@RequestBody ChatRequestBean chatRequestBean,
                         HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            try {
                // The session must already exist; the id is read from the request, not from
                // ChatRequestBean.
                String chatSessionId = RequestUtils.getChatSessionId(request);
                AIChatResultDTO aiChatResultDTO = conversationApiService.chat(
                        chatRequestBean.getSentence(),
                        chatRequestBean.getQuestion(),
                        chatSessionId,
                        UserAuthorityUtil.constructUser(request)
                );
                // A chat that resolves no charts returns the NO_CHART_DATA error response rather
                // than an empty ok response.
                if (CollectionUtils.isNotEmpty(aiChatResultDTO.getResolvedCharts())) {
                    // The session is looked up again because getMatrixDataPaged needs the session
                    // object itself; if it was closed in the meantime, AISessionNotExistException
                    // is thrown inside handleException.
                    ConversationSession conversationSession = ConversationContext.getBean(ConversationSessionManager.class)
                            .getSession(chatSessionId)
                            .orElseThrow(() -> new AISessionNotExistException(chatSessionId));
                    UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
                    // The paged result is built from the chat result, the session and the user,
                    // all for the same session id.
                    return Response.ok(chartDataService.getMatrixDataPaged(
                            chatSessionId,
                            userAuthority,
                            aiChatResultDTO,
                            conversationSession
                    ));
                } else {
                    return ConversationWebError.NO_CHART_DATA;
                }
            } finally {
                // Cleanup also runs on the NO_CHART_DATA path and when chat throws.
                BIThreadLocalCleaner.clean();
            }
        }, "open session error");
    }

    @PostMapping("/session/chat/data/page")
    public Response chartPageData(@RequestBody BaseChatPageDataRequest baseChatPageDataRequest, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // Later pages are fetched by session id, using the paging parameters from the request
            // body.
            return Response.ok(chartDataService.getMatrixDataPageSlice(
                    baseChatPageDataRequest,
                    chatSessionId,
                    userAuthority
            ));
        }, "get page data error");
    }

    @PostMapping("/close/session")
    public Response closeSession(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            // Closing goes straight to ConversationSessionService and returns a plain success
            // response with no payload.
            sessionService.closeSession(chatSessionId);
            return Response.success();
        }, "close session error");
    }
}
