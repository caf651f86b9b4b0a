/*
 * Opens Server-Sent Events streams for three kinds of session results: statistical analysis of a
 * query, knowledge-base answers, and attribution analysis. Each endpoint creates an SseEmitter
 * with a timeout, resolves the chat session id and user from the request, and hands the emitter to
 * ChatService. It then returns the emitter, so Spring MVC keeps the response open until the
 * emitter completes or times out. Two of the endpoints also register completion and timeout
 * callbacks.
 */
package com.solberix.plugin.conversation;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.annotation.ConversationVisitRefer;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.attribution.AttributionSortedTablesDTO;
import com.solberix.plugin.conversation.dto.attribution.decomposition.AttributionDecompositionNodeDTO;
import com.solberix.plugin.conversation.service.ChatService;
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

/**
 * 智能问数对话流式接口
 */
@RestController
@ConversationVisitRefer(refer = "plugin-bi-intelligent-qa")
@RequestMapping(value = "/ai/conversation/session/stream")
public class AIConversationStreamController {

    /**
     * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000.
     */
    public static final long SSE_TIMEOUT = 10 * 60 * 1000L;

    /**
     * Thirty minutes in milliseconds: 30 * 60 * 1000 = 1800000, used for the knowledge-base
     * stream.
     */
    public static final long SSE_TIMEOUT_HALF_HOUR = 30 * 60 * 1000L;

    private final ChatService chatService;

    public AIConversationStreamController() {
        this.chatService = ConversationContext.getBean(ChatService.class);
    }

    /**
     * 获取明细统计分析结果
     */
    @PostMapping(value = "/result/analysis", produces = "text/event-stream")
    public SseEmitter getResultAnalysis(@RequestBody AnalysisDTO analysisDTO, HttpServletRequest request) {
        SseEmitter emitter = new SseEmitter(SSE_TIMEOUT);
        String chatSessionId = RequestUtils.getChatSessionId(request);
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
        // The query id comes from the JSON body bound to AnalysisDTO. The lifecycle callbacks are
        // attached only after this call returns.
        chatService.getResultAnalysis(chatSessionId, analysisDTO.getQueryId(), userAuthority, emitter);
        setupEmitterLifecycle(emitter);
        return emitter;
    }

    /**
     * 获取流式知识库问答结果
     */
    @PostMapping(value = "/knowledge/chat", produces = "text/event-stream")
    public SseEmitter getStreamKnowledgeResult(@RequestBody String query, HttpServletRequest request) {
        SseEmitter emitter = new SseEmitter(SSE_TIMEOUT_HALF_HOUR);

        String chatSessionId = RequestUtils.getChatSessionId(request);
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
        // Because the body is bound to a String, the whole request body is passed as the query
        // text. The user name from the constructed authority goes with it.
        chatService.streamKnowledgeQuery(chatSessionId, userAuthority.getUserName(), query, emitter);
        return emitter;
    }

    /**
     * 获取归因统计分析结果
     */
    @PostMapping(value = "/attribution/result/analysis", produces = "text/event-stream")
    public SseEmitter getAttributionResultAnalysis(HttpServletRequest request) {
        // Here the body is read and parsed with ConversationMapper instead of being bound by
        // Spring, so parsing happens before any emitter exists.
        String requestBody = RequestUtils.getRequestBody(request);
        AttributionDTO attributionDTO = ConversationMapper.read(requestBody, AttributionDTO.class);

        SseEmitter emitter = new SseEmitter(SSE_TIMEOUT);
        String chatSessionId = RequestUtils.getChatSessionId(request);
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
        // The three parts of the parsed body are passed to the service as separate arguments,
        // along with the emitter.
        chatService.getAttributionResultAnalysis(chatSessionId, attributionDTO.getDimensionAnalyzeData(),
                attributionDTO.getMetricAnalyzeData(), attributionDTO.getCrossDimensionAnalyzeData(),
                userAuthority, emitter);
        setupEmitterLifecycle(emitter);
        return emitter;
    }

    /**
     * On timeout the error is logged and complete() is called so the stream is ended; on
     * completion the callback only logs.
     */
    private void setupEmitterLifecycle(SseEmitter emitter) {
        emitter.onCompletion(() -> FineLoggerFactory.getLogger().info("SSE connection completed"));
        emitter.onTimeout(() -> {
            FineLoggerFactory.getLogger().error("SSE connection timed out");
            emitter.complete();
        });
    }

    @Data
    private static class AnalysisDTO {
        private String queryId;
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    private static class AttributionDTO {
        private AttributionSortedTablesDTO dimensionAnalyzeData;

        private AttributionDecompositionNodeDTO metricAnalyzeData;

        private AttributionSortedTablesDTO crossDimensionAnalyzeData;
    }

}
