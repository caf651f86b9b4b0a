/*
 * Exposes the conversation plugin's question answering as three POST endpoints: open a session,
 * ask a question within it, and close it. Each handler runs inside
 * ExceptionHandler.handleException with an error message, so failures come back as a Response
 * instead of propagating. The open and chat handlers build the caller's UserAuthority from the
 * servlet request and pass the work to ConversationApiService. They clear BI thread-local state in
 * a finally block, so nothing is left on the thread after the request.
 */
package com.solberix.plugin.conversation.api;

import com.solberix.dashboard.api.chart.chart.VanChart;
import com.solberix.dashboard.api.chart.data.VanDataModelProvider;
import com.solberix.dashboard.api.chart.grammar.geom.Geom;
import com.solberix.plugin.conversation.api.request.ChatRequestBean;
import com.solberix.plugin.conversation.api.request.OpenSessionRequestBean;
import com.solberix.plugin.conversation.api.response.ChatAnswerResponse;
import com.solberix.plugin.conversation.api.response.OpenSessionResponse;
import com.solberix.plugin.conversation.api.service.ConversationApiService;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.SessionDTO;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.error.ConversationWebError;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.service.ChatService;
import com.solberix.plugin.conversation.session.BIThreadLocalCleaner;
import com.solberix.plugin.conversation.util.RequestUtils;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.utils.CollectionUtils;
import com.fr.decision.webservice.Response;
import com.fr.decision.webservice.annotation.VisitRefer;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;

import javax.servlet.http.HttpServletRequest;

@RestController
@VisitRefer(refer = "plugin-bi-intelligent-qa")
@RequestMapping("/v1/ai/conversation/api")
public class AIConversationApiController {

    /**
     * The collaborators are looked up from ConversationContext once, when the controller is
     * constructed, so the context must already hold these beans by then.
     */
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);

    private final ChatService chatService = ConversationContext.getBean(ChatService.class);

    private final ConversationApiService conversationApiService = ConversationContext.getBean(ConversationApiService.class);


    /**
     * Returns the new chat session id and subject schema; the service decides whether the query or
     * the subjectId drives the opening.
     */
    @PostMapping("/v5/cache/open/session")
    public Response openSession(@RequestBody OpenSessionRequestBean openSessionRequestBean, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            try {
                SessionDTO sessionDTO = conversationApiService.openSession(openSessionRequestBean.getQuery(), openSessionRequestBean.getSubjectId(), UserAuthorityUtil.constructUser(request));
                OpenSessionResponse openSessionResponse = OpenSessionResponse.fromSessionDTO(sessionDTO);
                return Response.ok(openSessionResponse);
            } finally {
                BIThreadLocalCleaner.clean();
            }
        }, "open session error");
    }


    @PostMapping("/session/chat")
    public Response chat(@RequestBody ChatRequestBean chatRequestBean, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            try {
                // The session id is read from the request through RequestUtils, not from
                // ChatRequestBean, so a chat call must carry the id that openSession returned.
                String chatSessionId = RequestUtils.getChatSessionId(request);
                AIChatResultDTO aiChatResultDTO = conversationApiService.chat(chatRequestBean.getSentence(),
                        chatRequestBean.getQuestion(),
                        chatSessionId,
                        UserAuthorityUtil.constructUser(request));
                // Only the first resolved chart and the first geom of its VanChart are used. That
                // geom's data model, plus the chart type derived from the chart's original
                // intention, form the answer. For example, three resolved charts still yield one
                // answer, built from index 0. The cast requires the chart data to be a VanChart.
                if (CollectionUtils.isNotEmpty(aiChatResultDTO.getResolvedCharts())) {
                    AIResolvedChartDTO aiResolvedChartDTO = aiChatResultDTO.getResolvedCharts().get(0);
                    Geom geom = ((VanChart) aiResolvedChartDTO.getData()).getGeoms()[0];
                    VanDataModelProvider dataModel = geom.getDataModel();
                    return Response.ok(ChatAnswerResponse.of(dataModel, conversationApiService.getChartType(aiResolvedChartDTO.getOriginIntention())));
                }
                // When no chart was resolved, NO_CHART_DATA is returned in place of an ok
                // response.
                return ConversationWebError.NO_CHART_DATA;
            } finally {
                BIThreadLocalCleaner.clean();
            }
        }, "open session error");
    }


    @PostMapping("/close/session")
    public Response closeSession(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            // Calls ChatService directly instead of ConversationApiService; no body is read, and
            // only the session id from the request matters.
            String chatSessionId = RequestUtils.getChatSessionId(request);
            chatService.closeSession(chatSessionId);
            return Response.success();
        }, "close session error");
    }
}
