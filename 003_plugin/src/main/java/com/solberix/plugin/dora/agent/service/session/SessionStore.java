package com.solberix.plugin.dora.agent.service.session;

import com.solberix.plugin.dora.agent.core.session.AgentSession;

import java.util.List;

/**
 * 会话持久化存储接口，定义会话的增删改查操作
 */
public interface SessionStore {
    /** 保存会话 */
    void save(AgentSession session);

    /** 根据 session id 加载会话 */
    AgentSession load(String sessionId);

    /** 删除会话 */
    void delete(String sessionId);

    /** 查询指定用户的所有会话 */
    List<AgentSession> findByUserId(String userId);

    /** 查询归属于某个 agentId 的会话 */
    List<AgentSession> findByAgentId(String agentId);
}
