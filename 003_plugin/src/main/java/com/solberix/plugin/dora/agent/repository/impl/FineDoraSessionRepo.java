/*
 * Persists agent sessions and, through deprecated methods, their per-session message and
 * chat-message rows, using the conversation database accessor. Every method checks its key for
 * null first and, if it is null, returns null, an empty list, zero or nothing without opening a
 * database action. Reads run in a query action and writes in a DML action. Each builds an equality
 * condition on one or two columns and hands it to the matching DAO. Failures inside an action are
 * logged with the key involved and rethrown wrapped in an unchecked RuntimeException, so a
 * database error never turns into an empty result.
 */
package com.solberix.plugin.dora.agent.repository.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.dora.agent.dao.session.DoraSessionChatMsgDAO;
import com.solberix.plugin.dora.agent.dao.session.DoraSessionDAO;
import com.solberix.plugin.dora.agent.dao.session.DoraSessionMessageDAO;
import com.solberix.plugin.dora.agent.entity.session.DoraSessionChatMsgEntity;
import com.solberix.plugin.dora.agent.entity.session.DoraSessionEntity;
import com.solberix.plugin.dora.agent.entity.session.DoraSessionMessageEntity;
import com.solberix.plugin.dora.agent.repository.DoraSessionRepo;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;

import java.util.Collections;
import java.util.List;

@AutoBind
public class FineDoraSessionRepo implements DoraSessionRepo {
    /**
     * Looks up one session by its id column: a null id returns null at once, and otherwise the
     * result is whatever findOne gives back, which is null when no row matches.
     */
    @Override
    public DoraSessionEntity findById(String id) {
        if (id == null) {
            return null;
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor()
                    .runQueryAction(context -> {
                        QueryCondition condition = new QueryConditionImpl()
                                .addRestriction(new EqRestriction("id", id));
                        return context.getDAO(DoraSessionDAO.class).findOne(condition);
                    });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find dora session by id failed, id={}", id, e);
            // Wrapping keeps the interface free of checked exceptions while the cause stays
            // attached for callers and logs.
            throw new RuntimeException(e);
        }
    }

    /**
     * Lists every session of one user; a null userId and a null DAO result both become an empty
     * list, so callers can iterate without null checks.
     */
    @Override
    public List<DoraSessionEntity> findByUserId(String userId) {
        if (userId == null) {
            return Collections.emptyList();
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor()
                    .runQueryAction(context -> {
                        QueryCondition condition = new QueryConditionImpl()
                                .addRestriction(new EqRestriction("userId", userId));
                        List<DoraSessionEntity> entities = context.getDAO(DoraSessionDAO.class).find(condition);
                        return entities != null ? entities : Collections.emptyList();
                    });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find dora sessions by userId failed, userId={}", userId, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Both restrictions go into one condition, so a row must match userId and agentId together; a
     * null for either argument short-circuits to an empty list.
     */
    @Override
    public List<DoraSessionEntity> findByUserIdAndAgentId(String userId, String agentId) {
        if (userId == null || agentId == null) {
            return Collections.emptyList();
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor()
                    .runQueryAction(context -> {
                        QueryCondition condition = new QueryConditionImpl()
                                .addRestriction(new EqRestriction("userId", userId))
                                .addRestriction(new EqRestriction("agentId", agentId));
                        List<DoraSessionEntity> entities = context.getDAO(DoraSessionDAO.class).find(condition);
                        return entities != null ? entities : Collections.emptyList();
                    });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find dora sessions by userId and agentId failed, userId={}, agentId={}", userId, agentId, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Upsert keyed on id. Entities without an id are skipped, since there would be nothing to
     * match on. Example: saving id "s1" twice calls add on the first call and update on the
     * second.
     */
    @Override
    public void save(DoraSessionEntity entity) {
        if (entity == null || entity.getId() == null) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor()
                    .runDMLAction(context -> {
                        DoraSessionDAO dao = context.getDAO(DoraSessionDAO.class);
                        QueryCondition condition = new QueryConditionImpl()
                                .addRestriction(new EqRestriction("id", entity.getId()));
                        // The existence check runs in the same DML action and context as the
                        // write, instead of going through findById, which would open a separate
                        // query action.
                        if (dao.findOne(condition) != null) {
                            dao.update(entity);
                        } else {
                            dao.add(entity);
                        }
                        return null;
                    });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e, "Save dora session failed, id={}", entity.getId());
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletes through a condition on id rather than by entity; what happens for an id with no row
     * is left to the DAO's remove.
     */
    @Override
    public void remove(String id) {
        if (id == null) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor()
                    .runDMLAction(context -> {
                        QueryCondition condition = new QueryConditionImpl()
                                .addRestriction(new EqRestriction("id", id));
                        context.getDAO(DoraSessionDAO.class).remove(condition);
                        return null;
                    });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove dora session failed, id={}", id, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Deprecated. Each message is written with the DAO's addOrUpdate inside a single DML action,
     * and a null or empty list returns before any database work. If one write throws, the loop
     * stops there and the log records the size of the whole list.
     */
    @Override
    @Deprecated
    public void addOrUpdateMessages(List<DoraSessionMessageEntity> messages) {
        if (messages == null || messages.isEmpty()) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor()
                    .runDMLAction(context -> {
                        DoraSessionMessageDAO dao = context.getDAO(DoraSessionMessageDAO.class);
                        for (DoraSessionMessageEntity msg : messages) {
                            dao.addOrUpdate(msg);
                        }
                        return null;
                    });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Append session messages failed, count={}", messages.size(), e);
            throw new RuntimeException(e);
        }
    }

    @Override
    @Deprecated
    public List<DoraSessionMessageEntity> findMessagesBySessionId(String sessionId) {
        if (sessionId == null) {
            return Collections.emptyList();
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor()
                    .runQueryAction(context -> {
                        QueryCondition condition = new QueryConditionImpl()
                                .addRestriction(new EqRestriction("sessionId", sessionId))
                                .addSort("seq", false);
                        List<DoraSessionMessageEntity> entities = context.getDAO(DoraSessionMessageDAO.class).find(condition);
                        return entities != null ? entities : Collections.emptyList();
                    });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find session messages failed, sessionId={}", sessionId, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    @Deprecated
    public int countMessagesBySessionId(String sessionId) {
        if (sessionId == null) {
            return 0;
        }
        try {
            List<DoraSessionMessageEntity> entities = ConversationDBAccessorManager.getDbAccessor()
                    .runQueryAction(context -> {
                        QueryCondition condition = new QueryConditionImpl()
                                .addRestriction(new EqRestriction("sessionId", sessionId));
                        return context.getDAO(DoraSessionMessageDAO.class).find(condition);
                    });
            // The null check sits outside the lambda because, unlike the find methods, this query
            // returns the DAO list unchanged.
            return entities != null ? entities.size() : 0;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Count session messages failed, sessionId={}", sessionId, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    @Deprecated
    public void removeMessagesBySessionId(String sessionId) {
        if (sessionId == null) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor()
                    .runDMLAction(context -> {
                        QueryCondition condition = new QueryConditionImpl()
                                .addRestriction(new EqRestriction("sessionId", sessionId));
                        context.getDAO(DoraSessionMessageDAO.class).remove(condition);
                        return null;
                    });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove session messages failed, sessionId={}", sessionId, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    @Deprecated
    public void addOrUpdateChatMsgs(List<DoraSessionChatMsgEntity> chatMsgs) {
        if (chatMsgs == null || chatMsgs.isEmpty()) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor()
                    .runDMLAction(context -> {
                        DoraSessionChatMsgDAO dao = context.getDAO(DoraSessionChatMsgDAO.class);
                        for (DoraSessionChatMsgEntity chatMsg : chatMsgs) {
                            dao.addOrUpdate(chatMsg);
                        }
                        return null;
                    });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Append session chat msgs failed, count={}", chatMsgs.size(), e);
            throw new RuntimeException(e);
        }
    }

    @Override
    @Deprecated
    public List<DoraSessionChatMsgEntity> findChatMsgsBySessionId(String sessionId) {
        if (sessionId == null) {
            return Collections.emptyList();
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor()
                    .runQueryAction(context -> {
                        QueryCondition condition = new QueryConditionImpl()
                                .addRestriction(new EqRestriction("sessionId", sessionId))
                                .addSort("seq", false);
                        List<DoraSessionChatMsgEntity> entities = context.getDAO(DoraSessionChatMsgDAO.class).find(condition);
                        return entities != null ? entities : Collections.emptyList();
                    });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find session chat msgs failed, sessionId={}", sessionId, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    @Deprecated
    public int countChatMsgsBySessionId(String sessionId) {
        if (sessionId == null) {
            return 0;
        }
        try {
            List<DoraSessionChatMsgEntity> entities = ConversationDBAccessorManager.getDbAccessor()
                    .runQueryAction(context -> {
                        QueryCondition condition = new QueryConditionImpl()
                                .addRestriction(new EqRestriction("sessionId", sessionId));
                        return context.getDAO(DoraSessionChatMsgDAO.class).find(condition);
                    });
            return entities != null ? entities.size() : 0;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Count session chat msgs failed, sessionId={}", sessionId, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    @Deprecated
    public void removeChatMsgsBySessionId(String sessionId) {
        if (sessionId == null) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor()
                    .runDMLAction(context -> {
                        QueryCondition condition = new QueryConditionImpl()
                                .addRestriction(new EqRestriction("sessionId", sessionId));
                        context.getDAO(DoraSessionChatMsgDAO.class).remove(condition);
                        return null;
                    });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove session chat msgs failed, sessionId={}", sessionId, e);
            throw new RuntimeException(e);
        }
    }
}
