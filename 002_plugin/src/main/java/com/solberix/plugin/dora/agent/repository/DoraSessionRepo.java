/*
 * Declares storage for sessions, read by id, by user, or by user and agent, and saved or removed
 * one at a time. A second group handles session messages and chat messages, each with
 * add-or-update, read, count and remove by session id; every method in that group is marked
 * @Deprecated.
 */
package com.solberix.plugin.dora.agent.repository;

import com.solberix.plugin.dora.agent.entity.session.DoraSessionChatMsgEntity;
import com.solberix.plugin.dora.agent.entity.session.DoraSessionEntity;
import com.solberix.plugin.dora.agent.entity.session.DoraSessionMessageEntity;

import java.util.List;
import java.util.Set;

public interface DoraSessionRepo {
    DoraSessionEntity findById(String id);

    List<DoraSessionEntity> findByUserId(String userId);

    /**
     * Returns agent ids rather than sessions, taking a set of accessible agent ids and an int
     * limit alongside the user id.
     */
    List<String> findRecentAgentIdsByUserId(String userId, Set<String> accessibleAgentIds, int limit);

    List<DoraSessionEntity> findByUserIdAndAgentId(String userId, String agentId);

    void save(DoraSessionEntity entity);

    void remove(String id);

    /**
     * The count methods in this group return int, and the read methods return a list for one
     * session id.
     */
    @Deprecated
    void addOrUpdateMessages(List<DoraSessionMessageEntity> messages);

    @Deprecated
    List<DoraSessionMessageEntity> findMessagesBySessionId(String sessionId);

    @Deprecated
    int countMessagesBySessionId(String sessionId);

    @Deprecated
    void removeMessagesBySessionId(String sessionId);

    @Deprecated
    void addOrUpdateChatMsgs(List<DoraSessionChatMsgEntity> msgs);

    @Deprecated
    List<DoraSessionChatMsgEntity> findChatMsgsBySessionId(String sessionId);

    @Deprecated
    int countChatMsgsBySessionId(String sessionId);

    @Deprecated
    void removeChatMsgsBySessionId(String sessionId);
}
