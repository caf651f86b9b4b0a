/*
 * Session storage keyed by session id, with listing by user or by user and agent. Below it sit
 * deprecated per-session methods for two kinds of message, messages and chat messages.
 */
package com.solberix.plugin.dora.agent.repository;

import com.solberix.plugin.dora.agent.entity.session.DoraSessionChatMsgEntity;
import com.solberix.plugin.dora.agent.entity.session.DoraSessionEntity;
import com.solberix.plugin.dora.agent.entity.session.DoraSessionMessageEntity;

import java.util.List;

/**
 * 会话持久化存储接口.
 */
public interface DoraSessionRepo {

    DoraSessionEntity findById(String id);

    List<DoraSessionEntity> findByUserId(String userId);

    List<DoraSessionEntity> findByUserIdAndAgentId(String userId, String agentId);

    void save(DoraSessionEntity entity);

    void remove(String id);

    /**
     * Each deprecated group works on one session id: add-or-update takes a list, so new and
     * changed entries go in one call.
     */
    @Deprecated
    void addOrUpdateMessages(List<DoraSessionMessageEntity> messages);

    @Deprecated
    List<DoraSessionMessageEntity> findMessagesBySessionId(String sessionId);

    /**
     * Gives the number of messages for a session as an int, apart from loading the list.
     */
    @Deprecated
    int countMessagesBySessionId(String sessionId);

    @Deprecated
    void removeMessagesBySessionId(String sessionId);

    /**
     * Chat messages have their own parallel set of add-or-update, find, count and remove calls,
     * separate from the messages above.
     */
    @Deprecated
    void addOrUpdateChatMsgs(List<DoraSessionChatMsgEntity> chatMsgs);

    @Deprecated
    List<DoraSessionChatMsgEntity> findChatMsgsBySessionId(String sessionId);

    @Deprecated
    int countChatMsgsBySessionId(String sessionId);

    @Deprecated
    void removeChatMsgsBySessionId(String sessionId);
}
