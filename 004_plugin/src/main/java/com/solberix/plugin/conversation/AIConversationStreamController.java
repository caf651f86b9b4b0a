/*
 * Streams an analysis result to the browser over server-sent events. The endpoint creates an
 * emitter, hands it with the session id, query id and user to ChatService, registers lifecycle
 * callbacks, and returns the emitter so the response stays open while events are sent.
 */
package com.solberix.plugin.conversation;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.service.ChatService;
import com.solberix.plugin.conversation.util.RequestUtils;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.fr.decision.webservice.annotation.VisitRefer;
import com.fr.log.FineLoggerFactory;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;
import lombok.Data;

import javax.servlet.http.HttpServletRequest;

/**
 * 智能问答流式打字机处理
 */
@RestController
@VisitRefer(refer = "plugin-bi-intelligent-qa")
@RequestMapping("/ai/conversation/session/stream")
public class AIConversationStreamController {

    /**
     * Emitter timeout in milliseconds: 10 × 60 × 1000 = 600000, which is ten minutes.
     */
    public static final long SSE_TIMEOUT = 10 * 60 * 1000L;

    private final ChatService chatService = ConversationContext.getBean(ChatService.class);


    /**
     * 获取SSE推送
     */
    @PostMapping(value = "/result/analysis", produces = "text/event-stream")
    public SseEmitter getResultAnalysis(@RequestBody AnalysisDTO analysisDTO, HttpServletRequest request) {
        // A fresh emitter is made per request; the service gets this same instance, so whatever it
        // sends goes to this response.
        SseEmitter emitter = new SseEmitter(SSE_TIMEOUT);
        final String chatSessionId = RequestUtils.getChatSessionId(request);
        final UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
        chatService.getResultAnalysis(chatSessionId, analysisDTO.getQueryId(), userAuthority, emitter);

        // 设置事件处理器
        setupEmitterLifecycle(emitter);

        return emitter;
    }

    /**
     * 连接生命周期状态处理
     */
    private void setupEmitterLifecycle(SseEmitter emitter) {
        emitter.onCompletion(() -> {
            // 在Sse连接完成时调用(主动调用emitter.complete/断开时)
            FineLoggerFactory.getLogger().info("SSE connection completed");
        });

        // On timeout the emitter is completed, which ends the response and in turn fires the
        // completion callback registered above.
        emitter.onTimeout(() -> {
            // 连接超时时，仅仅关闭emitter对象
            FineLoggerFactory.getLogger().error("SSE connection timed out");
            emitter.complete();
        });
    }

    @Data
    private static class AnalysisDTO {
        private String queryId;
    }
}
