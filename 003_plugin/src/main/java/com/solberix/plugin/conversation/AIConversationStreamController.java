/*
 * Serves AI conversation results to the browser as Server-Sent Event streams over four POST
 * endpoints: query result analysis, knowledge-base chat, agent messages and attribution analysis.
 * Each handler sets headers that stop proxies and caches from holding events back, then builds an
 * SseEmitter with a fixed timeout. It resolves the caller's session and user from the request and
 * passes the emitter to a service that writes the events. The emitter is returned right away, so
 * the HTTP response stays open until the emitter completes or times out.
 */
package com.solberix.plugin.conversation;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.annotation.ConversationVisitRefer;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.attribution.AttributionSortedTablesDTO;
import com.solberix.plugin.conversation.dto.attribution.decomposition.AttributionDecompositionNodeDTO;
import com.solberix.plugin.conversation.service.ChatService;
import com.solberix.plugin.conversation.service.ConversationAgentService;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.plugin.conversation.util.RequestUtils;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.fr.log.FineLoggerFactory;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@RestController
@ConversationVisitRefer(refer = "plugin-bi-intelligent-qa")
@RequestMapping("/ai/conversation/session/stream")
public class AIConversationStreamController {

    /**
     * 10 × 60 × 1000 = 600,000 ms; used by the result-analysis and attribution-analysis streams.
     */
    public static final long SSE_TIMEOUT = 10 * 60 * 1000L; // 10分钟
    public static final long SSE_TIMEOUT_HALF_HOUR = 30 * 60 * 1000L; // 30分钟，适用于知识库/Agent 等长连接流

    /**
     * The services are looked up once per controller instance and shared by all requests, so the
     * controller itself keeps no per-request state.
     */
    private final ChatService chatService;
    private final ConversationAgentService agentService;

    /**
     * The services are fetched from ConversationContext here rather than passed in, so that
     * context must be ready before the controller is constructed.
     */
    public AIConversationStreamController() {
        this.chatService = ConversationContext.getBean(ChatService.class);
        this.agentService = ConversationContext.getBean(ConversationAgentService.class);
    }

    @PostMapping(value = "/result/analysis", produces = "text/event-stream")
    public SseEmitter getResultAnalysis(@RequestBody AnalysisDTO analysisDTO,
                                        HttpServletRequest request,
                                        HttpServletResponse response) {
        // X-Accel-Buffering "no" tells an nginx proxy not to buffer, and no-cache plus keep-alive
        // keep intermediaries from holding or closing the stream, so each event reaches the client
        // as soon as it is sent.
        response.setHeader("X-Accel-Buffering", "no");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Connection", "keep-alive");

        // The emitter must exist before the service call, because the service receives it and
        // sends the events through it.
        SseEmitter emitter = new SseEmitter(SSE_TIMEOUT);
        String chatSessionId = RequestUtils.getChatSessionId(request);
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
        chatService.getResultAnalysis(chatSessionId, analysisDTO.getQueryId(), userAuthority, emitter);
        // Registers the timeout handler on this emitter after the service has been given it.
        setupEmitterLifecycle(emitter);
        return emitter;
    }

    @PostMapping(value = "/knowledge/chat", produces = "text/event-stream")
    public SseEmitter getStreamKnowledgeResult(@RequestBody String query,
                                               HttpServletRequest request,
                                               HttpServletResponse response) {
        response.setHeader("X-Accel-Buffering", "no");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Connection", "keep-alive");

        // 30 × 60 × 1000 = 1,800,000 ms, the longer limit for knowledge-base streams.
        SseEmitter emitter = new SseEmitter(SSE_TIMEOUT_HALF_HOUR);
        String chatSessionId = RequestUtils.getChatSessionId(request);
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
        // Only the user name from the built authority is passed on, not the full authority object.
        chatService.streamKnowledgeQuery(chatSessionId, userAuthority.getUserName(), query, emitter);

        return emitter;
    }

    @PostMapping(value = "/agent/send", produces = "text/event-stream")
    public SseEmitter sendAgentMessageStream(@RequestBody AgentMessageRequestDTO agentRequest,
                                             HttpServletRequest request,
                                             HttpServletResponse response) {
        response.setHeader("X-Accel-Buffering", "no");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Connection", "keep-alive");

        SseEmitter emitter = new SseEmitter(SSE_TIMEOUT_HALF_HOUR);
        // The agent call does not take a chat session id; the conversation is identified by the
        // conversationId in the body.
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
        agentService.sendMessageStream(
                agentRequest.getAgentId(),
                agentRequest.getMessage(),
                userAuthority.getUserName(),
                agentRequest.getConversationId(),
                emitter);
        setupEmitterLifecycle(emitter);
        return emitter;
    }

    @PostMapping(value = "/attribution/result/analysis", produces = "text/event-stream")
    public SseEmitter getAttributionResultAnalysis(HttpServletRequest request,
                                                   HttpServletResponse response) {
        response.setHeader("X-Accel-Buffering", "no");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Connection", "keep-alive");
        // The body is read as a string and mapped with ConversationMapper into the nested
        // attribution DTOs, rather than bound through @RequestBody.
        String requestBody = RequestUtils.getRequestBody(request);
        AttributionDTO attributionDTO = ConversationMapper.read(requestBody, AttributionDTO.class);
        SseEmitter emitter = new SseEmitter(SSE_TIMEOUT);
        String chatSessionId = RequestUtils.getChatSessionId(request);
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
        chatService.getAttributionResultAnalysis(chatSessionId, attributionDTO.getQueryId(),
                attributionDTO.getDimensionAnalyzeData(),
                attributionDTO.getMetricAnalyzeData(),
                attributionDTO.getCrossDimensionAnalyzeData(),
                userAuthority, emitter);
        setupEmitterLifecycle(emitter);
        return emitter;
    }

    /**
     * Gives the emitter a timeout callback that logs the timeout and completes the emitter, so the
     * stream is closed through complete() when the time limit is reached.
     */
    private void setupEmitterLifecycle(SseEmitter emitter) {
        emitter.onTimeout(() -> {
            FineLoggerFactory.getLogger().error("SSE connection timed out");
            emitter.complete();
        });
    }

    /**
     * Holds the attribution request body: the query id, dimension and cross-dimension tables that
     * share the sorted-table type, and a metric decomposition tree.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    private static class AttributionDTO {
        private String queryId;
        private AttributionSortedTablesDTO dimensionAnalyzeData;
        private AttributionDecompositionNodeDTO metricAnalyzeData;
        private AttributionSortedTablesDTO crossDimensionAnalyzeData;
    }


    /**
     * Body of the agent endpoint; every field is passed unchanged to the agent service.
     */
    @Data
    private static class AgentMessageRequestDTO {
        private String message;
        private String conversationId;
        private String agentId;
    }

    /**
     * Body of the result-analysis endpoint; only queryId is read from it.
     */
    @Data
    private static class AnalysisDTO {
        private String queryId;
    }
}
