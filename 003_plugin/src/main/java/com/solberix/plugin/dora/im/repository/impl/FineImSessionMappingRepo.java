/*
 * Stores and reads the mapping from a Dora user name, agent id and channel type to a session id,
 * through the conversation database accessor. Reads run inside runQueryAction and writes inside
 * runDMLAction, and each action fetches the DAO from its own context. Blank keys stop before any
 * database access: finders return null or an empty list, and writes return without doing anything.
 * Database failures are logged with the keys and rethrown wrapped in a RuntimeException. save is
 * an upsert keyed on the three-field condition from buildCondition.
 */
package com.solberix.plugin.dora.im.repository.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.dora.im.dao.ImSessionMappingDAO;
import com.solberix.plugin.dora.im.entity.ImSessionMappingEntity;
import com.solberix.plugin.dora.im.repository.ImSessionMappingRepo;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

@AutoBind
public class FineImSessionMappingRepo implements ImSessionMappingRepo {

    @Override
    public ImSessionMappingEntity findByDoraUserNameAndAgentIdAndChannelType(String doraUserName, String agentId, String channelType) {
        // A blank key returns null without querying, so callers cannot tell bad input apart from a
        // missing row.
        if (isBlank(doraUserName) || isBlank(agentId) || isBlank(channelType)) {
            return null;
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                ImSessionMappingDAO dao = context.getDAO(ImSessionMappingDAO.class);
                // All three equality restrictions together act as the key of one mapping, and save
                // relies on the same key to decide between add and update.
                return dao.findOne(buildCondition(doraUserName, agentId, channelType));
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find im session mapping failed, doraUserName={}, agentId={}, channelType={}", doraUserName, agentId, channelType, e);
            // Callers get an unchecked exception that wraps the original cause; on failure nothing
            // is returned.
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<ImSessionMappingEntity> findByDoraUserNameAndAgentId(String doraUserName, String agentId) {
        if (isBlank(doraUserName) || isBlank(agentId)) {
            // Returns an empty list rather than null, so callers can iterate without a null check.
            return Collections.emptyList();
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                ImSessionMappingDAO dao = context.getDAO(ImSessionMappingDAO.class);
                // Returns one user's mappings for an agent across every channel type.
                return dao.find(buildAgentCondition(doraUserName, agentId));
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find im session mappings failed, doraUserName={}, agentId={}", doraUserName, agentId, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<ImSessionMappingEntity> findByAgentIdAndChannelType(String agentId, String channelType) {
        if (isBlank(agentId) || isBlank(channelType)) {
            return Collections.emptyList();
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                ImSessionMappingDAO dao = context.getDAO(ImSessionMappingDAO.class);
                // Returns the mappings of every user for an agent on one channel.
                return dao.find(buildAgentChannelCondition(agentId, channelType));
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find im session mappings failed, agentId={}, channelType={}", agentId, channelType, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void save(ImSessionMappingEntity entity) {
        // An entity that lacks any of the three key fields is skipped without an exception, and
        // nothing is stored.
        if (entity == null || isBlank(entity.getDoraUserName()) || isBlank(entity.getAgentId()) || isBlank(entity.getChannelType())) {
            return;
        }
        // The time is read once, so a new record gets the same createdAt and updatedAt.
        long now = System.currentTimeMillis();
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                ImSessionMappingDAO dao = context.getDAO(ImSessionMappingDAO.class);
                // The lookup and the add or update run inside the same DML action.
                ImSessionMappingEntity record = dao.findOne(buildCondition(entity.getDoraUserName(), entity.getAgentId(), entity.getChannelType()));
                boolean isNew = record == null;
                if (isNew) {
                    // For a new row the caller's entity itself becomes the record and is changed
                    // in place. It receives a UUID id and createdAt if they are missing, so the
                    // caller sees them after save returns.
                    record = entity;
                    if (isBlank(record.getId())) {
                        record.setId(UUID.randomUUID().toString());
                    }
                    if (record.getCreatedAt() == null) {
                        record.setCreatedAt(now);
                    }
                }
                // For an existing row the stored id and createdAt are kept. The key fields are set
                // to the values the lookup just matched, and sessionId is copied even when it is
                // null. Example: saving (alice, a1, chat, s2) over a stored (alice, a1, chat, s1)
                // updates that row to s2, with no second row.
                record.setDoraUserName(entity.getDoraUserName());
                record.setAgentId(entity.getAgentId());
                record.setChannelType(entity.getChannelType());
                record.setSessionId(entity.getSessionId());
                record.setUpdatedAt(now);
                if (isNew) {
                    dao.add(record);
                } else {
                    dao.update(record);
                }
                return null;
            });
        } catch (Exception e) {
            // entity cannot be null here, because a null entity returned early.
            FineLoggerFactory.getLogger().error("Save im session mapping failed, doraUserName={}, agentId={}, channelType={}", entity.getDoraUserName(), entity.getAgentId(), entity.getChannelType(), e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void removeByAgentIdAndChannelType(String agentId, String channelType) {
        if (isBlank(agentId) || isBlank(channelType)) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                ImSessionMappingDAO dao = context.getDAO(ImSessionMappingDAO.class);
                // Deletes every user's mapping for the agent on that channel.
                dao.remove(buildAgentChannelCondition(agentId, channelType));
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove im session mappings failed, agentId={}, channelType={}", agentId, channelType, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * The property names are passed to EqRestriction as strings, so renaming an entity field also
     * requires changing them here.
     */
    private QueryCondition buildCondition(String doraUserName, String agentId, String channelType) {
        return new QueryConditionImpl()
                .addRestriction(new EqRestriction("doraUserName", doraUserName))
                .addRestriction(new EqRestriction("agentId", agentId))
                .addRestriction(new EqRestriction("channelType", channelType));
    }

    private QueryCondition buildAgentCondition(String doraUserName, String agentId) {
        return new QueryConditionImpl()
                .addRestriction(new EqRestriction("doraUserName", doraUserName))
                .addRestriction(new EqRestriction("agentId", agentId));
    }

    private QueryCondition buildAgentChannelCondition(String agentId, String channelType) {
        return new QueryConditionImpl()
                .addRestriction(new EqRestriction("agentId", agentId))
                .addRestriction(new EqRestriction("channelType", channelType));
    }

    private boolean isBlank(String text) {
        // Whitespace-only text counts as blank, so " " is rejected just like null.
        return text == null || text.trim().isEmpty();
    }

}
