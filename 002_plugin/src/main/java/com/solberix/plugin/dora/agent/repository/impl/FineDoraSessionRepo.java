/*
 * Stores and reads Dora session rows, plus the message and chat-message rows keyed by a session
 * id, through the conversation database accessor. Each method fetches the accessor from
 * ConversationDBAccessorManager and builds a QueryConditionImpl from equality or in restrictions.
 * It then runs the DAO call inside runQueryAction for reads or runDMLAction for writes. Null keys
 * end the call before any database access, returning null, an empty list or zero, or doing
 * nothing. On any exception the method logs the key and rethrows it wrapped in RuntimeException;
 * the class keeps no state between calls.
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
import com.fr.stable.StringUtils;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.stable.query.restriction.impl.InRestriction;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@AutoBind
public class FineDoraSessionRepo implements DoraSessionRepo {

    @Override
    public DoraSessionEntity findById(String id) {
        // A null id returns null without touching the database, the same answer a caller gets for
        // an id with no row.
        if (id == null) {
            return null;
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryCondition cond = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("id", id));
                // findOne's result is passed back unchanged, so a missing row yields whatever the
                // DAO returns for no match.
                return context.<DoraSessionDAO>getDAO(DoraSessionDAO.class).findOne(cond);
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find dora session by id failed, id={}", id, e);
            // Wrapping in an unchecked exception lets the method keep the interface signature
            // while still stopping the caller; the cause stays attached.
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<DoraSessionEntity> findByUserId(String userId) {
        if (userId == null) {
            return Collections.emptyList();
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryCondition cond = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("userId", userId));
                List<DoraSessionEntity> entities = context.<DoraSessionDAO>getDAO(DoraSessionDAO.class).find(cond);
                // A null DAO result is turned into an empty list, so callers can iterate without a
                // null check.
                return entities != null ? entities : Collections.emptyList();
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find dora sessions by userId failed, userId={}", userId, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<String> findRecentAgentIdsByUserId(String userId, Set<String> agentIds, int limit) {
        if (userId == null) {
            return Collections.emptyList();
        }
        // Null and empty mean different things here: null agentIds means no agent filter at all,
        // while an empty set can match nothing, so it returns at once instead of adding an in
        // restriction with no values.
        if (agentIds != null && agentIds.isEmpty()) {
            return Collections.emptyList();
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryConditionImpl cond = new QueryConditionImpl();
                cond.addRestriction(new EqRestriction("userId", userId));
                if (agentIds != null) {
                    cond.addRestriction(new InRestriction("agentId", agentIds));
                }
                // This sort fixes the order of the projected rows, and distinct below keeps the
                // first occurrence of each id, so the sort decides which position each agent id
                // takes.
                cond.addSort("lastActiveAt", true);
                // Only the agentId column is fetched, so each row arrives as a raw Object rather
                // than an entity, and one agent id appears once per matching session.
                List<Object> projectedAgentIds = context.<DoraSessionDAO>getDAO(DoraSessionDAO.class)
                        .findInProjection(cond, new String[]{"agentId"});
                if (projectedAgentIds == null) {
                    return Collections.emptyList();
                }
                // For projected rows [A, null, "", A, B] the stream keeps [A, B]: nulls and blank
                // strings are dropped and the repeated A keeps its first position.
                Stream<String> recentAgentIds = projectedAgentIds.stream()
                        .filter(Objects::nonNull)
                        .map(String::valueOf)
                        .filter(StringUtils::isNotBlank)
                        .distinct();
                // A limit of zero or less means no cap; with limit 1 the example above yields [A].
                if (limit > 0) {
                    recentAgentIds = recentAgentIds.limit(limit);
                }
                return recentAgentIds.collect(Collectors.toList());
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find recent dora session agent ids by userId failed, userId={}, limit={}", userId, limit, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<DoraSessionEntity> findByUserIdAndAgentId(String userId, String agentId) {
        // Both keys are required; if either is null the result is an empty list rather than a
        // query on one key alone.
        if (userId == null || agentId == null) {
            return Collections.emptyList();
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryCondition cond = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("userId", userId))
                        .addRestriction(new EqRestriction("agentId", agentId));
                List<DoraSessionEntity> entities = context.<DoraSessionDAO>getDAO(DoraSessionDAO.class).find(cond);
                return entities != null ? entities : Collections.emptyList();
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find dora sessions by userId and agentId failed, userId={}, agentId={}", userId, agentId, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void save(DoraSessionEntity entity) {
        // An entity without an id is skipped silently, since the upsert below needs the id to look
        // for an existing row.
        if (entity == null || entity.getId() == null) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                DoraSessionDAO dao = context.getDAO(DoraSessionDAO.class);
                QueryCondition cond = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("id", entity.getId()));
                // Upsert by lookup: the id is queried first, and an existing row is updated while
                // a missing one is added, both steps running in the same DML action.
                if (dao.findOne(cond) != null) {
                    dao.update(entity);
                } else {
                    dao.add(entity);
                }
                // The DML action needs a return value, and there is nothing to report.
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e, "Save dora session failed, id={}", entity.getId());
            throw new RuntimeException(e);
        }
    }

    @Override
    public void remove(String id) {
        if (id == null) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                QueryCondition cond = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("id", id));
                // Deletes every row whose id matches; an id with no row removes nothing and raises
                // no error.
                context.<DoraSessionDAO>getDAO(DoraSessionDAO.class).remove(cond);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove dora session failed, id={}", id, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    @Deprecated
    public void addOrUpdateMessages(List<DoraSessionMessageEntity> messages) {
        // A null or empty list returns before opening a DML action.
        if (messages == null || messages.isEmpty()) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                DoraSessionMessageDAO dao = context.getDAO(DoraSessionMessageDAO.class);
                // Messages are written one by one in list order, each through the DAO's own
                // add-or-update, all inside one DML action.
                for (DoraSessionMessageEntity msg : messages) {
                    dao.addOrUpdate(msg);
                }
                return null;
            });
        } catch (Exception e) {
            // Only the list size is logged, not the message ids.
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
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                // Rows come back ordered by seq with the sort flag false; the chat-message query
                // uses the same ordering.
                QueryCondition cond = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("sessionId", sessionId))
                        .addSort("seq", false);
                List<DoraSessionMessageEntity> entities = context.<DoraSessionMessageDAO>getDAO(DoraSessionMessageDAO.class).find(cond);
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
            // The count is taken by loading every matching row and using the list size, so its
            // cost grows with the number of messages in the session.
            List<DoraSessionMessageEntity> entities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryCondition cond = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("sessionId", sessionId));
                return context.<DoraSessionMessageDAO>getDAO(DoraSessionMessageDAO.class).find(cond);
            });
            // A null DAO result counts as zero.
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
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                QueryCondition cond = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("sessionId", sessionId));
                // Removes all message rows of the session; the session row itself is left
                // untouched.
                context.<DoraSessionMessageDAO>getDAO(DoraSessionMessageDAO.class).remove(cond);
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
        // Mirrors addOrUpdateMessages for chat-message rows: empty or null input does nothing.
        if (chatMsgs == null || chatMsgs.isEmpty()) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                DoraSessionChatMsgDAO dao = context.getDAO(DoraSessionChatMsgDAO.class);
                // Each chat message is written separately in list order within one DML action.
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
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryCondition cond = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("sessionId", sessionId))
                        .addSort("seq", false);
                List<DoraSessionChatMsgEntity> entities = context.<DoraSessionChatMsgDAO>getDAO(DoraSessionChatMsgDAO.class).find(cond);
                // A null result becomes an empty list, as in the message query.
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
            // Counts by loading all of the session's chat-message rows and taking the list size.
            List<DoraSessionChatMsgEntity> entities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryCondition cond = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("sessionId", sessionId));
                return context.<DoraSessionChatMsgDAO>getDAO(DoraSessionChatMsgDAO.class).find(cond);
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
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                QueryCondition cond = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("sessionId", sessionId));
                // Deletes every chat-message row for the session, and only those rows.
                context.<DoraSessionChatMsgDAO>getDAO(DoraSessionChatMsgDAO.class).remove(cond);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove session chat msgs failed, sessionId={}", sessionId, e);
            throw new RuntimeException(e);
        }
    }
}
