/*
 * Entry points for streaming chat: chat answers a request through an SSE emitter, and confirm
 * hands parameters to a task identified by query and task id.
 */
package com.solberix.plugin.ai.base.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.dto.reponse.ChatStreamRequestDTO;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.util.Map;

public interface ChatStreamService {
    void chat(ChatStreamRequestDTO request, String queryId, UserAuthority userAuthority, SseEmitter sseEmitter);

    void confirm(Map<String, Object> params, String queryId, String taskId);
}
