package com.solberix.plugin.dora.agent.service.chat;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.agent.service.dto.chat.AgentChatDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.AgentTestChatDTO;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

public interface AgentChatService {
    /**
     * 聊天 - 使用SSE实时推送
     *
     * @param request 聊天DTO
     * @param emitter SSE发射器
     */
    void chat(AgentChatDTO request, SseEmitter emitter);

    /**
     * Aborts query queryId or run runId in session sessionId, with userAuthority as the caller's
     * authority.
     */
    void abort(String sessionId, String queryId, String runId, UserAuthority userAuthority);

    /**
     * 预览聊天（测试用）
     *
     * @param request 聊天DTO
     * @param emitter SSE发射器
     */
    void previewChat(AgentTestChatDTO request, SseEmitter emitter);

}
