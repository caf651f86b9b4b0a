/*
 * Contract for a registry of AgentSession objects keyed by session id: each session is created
 * with the user's authority and the SseEmitter that streams to it, and expired entries are purged
 * on request.
 */
package com.solberix.plugin.dora.agent.service.session;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.agent.core.session.AgentSession;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Agent 会话管理器接口
 */
public interface AgentSessionManager {
    AgentSession createSession(UserAuthority authority, String sessionId, SseEmitter emitter);

    AgentSession getSession(String sessionId);

    void putSession(AgentSession session);

    void closeSession(String sessionId);

    void cleanExpiredSessions();
}
