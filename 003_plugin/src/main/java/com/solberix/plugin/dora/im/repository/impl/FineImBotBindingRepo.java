/*
 * Persists bindings between an IM bot and an agent per channel type through the conversation
 * database accessor, using query actions for lookups and DML actions for writes. Every public
 * method returns null or an empty list, or does nothing, when a required key is blank. It wraps
 * any failure in a RuntimeException after logging the keys. save is an upsert that looks for an
 * existing row by bot first and by agent second. It then overwrites every field except id and
 * createdAt and marks the row ACTIVE.
 */
package com.solberix.plugin.dora.im.repository.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.dora.im.dao.ImBotBindingDAO;
import com.solberix.plugin.dora.im.entity.ImBotBindingEntity;
import com.solberix.plugin.dora.im.repository.ImBotBindingRepo;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

@AutoBind
public class FineImBotBindingRepo implements ImBotBindingRepo {

    @Override
    public ImBotBindingEntity findById(String bindingId) {
        if (isBlank(bindingId)) {
            return null;
        }
        try {
            // Matches the id column only, with no channel restriction.
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> context.getDAO(ImBotBindingDAO.class)
                    .findOne(new QueryConditionImpl().addRestriction(new EqRestriction("id", bindingId))));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find im bot binding by id failed, bindingId={}", bindingId, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public ImBotBindingEntity findByBotId(String channelType, String botId) {
        if (isBlank(channelType) || isBlank(botId)) {
            return null;
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> context.getDAO(ImBotBindingDAO.class).findOne(buildBotCondition(channelType, botId)));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find im bot binding by botId failed, channelType={}, botId={}", channelType, botId, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public ImBotBindingEntity findByAgentId(String channelType, String agentId) {
        if (isBlank(channelType) || isBlank(agentId)) {
            return null;
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> context.getDAO(ImBotBindingDAO.class).findOne(buildAgentCondition(channelType, agentId)));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find im bot binding by agentId failed, channelType={}, agentId={}", channelType, agentId, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<ImBotBindingEntity> listByAgentId(String agentId) {
        if (isBlank(agentId)) {
            return Collections.emptyList();
        }
        try {
            // Only agentId is restricted, so bindings for this agent come back from every channel
            // type.
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> context.getDAO(ImBotBindingDAO.class)
                    .find(new QueryConditionImpl().addRestriction(new EqRestriction("agentId", agentId))));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("List im bot bindings by agentId failed, agentId={}", agentId, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void save(String channelType, String botId, String agentId, String connectionId, String credentialsJson) {
        // connectionId and credentialsJson are not checked, so null values are stored as given and
        // overwrite earlier values on update.
        if (isBlank(channelType) || isBlank(botId) || isBlank(agentId)) {
            return;
        }
        // The timestamp is taken once, so a new row gets equal createdAt and updatedAt.
        long now = System.currentTimeMillis();
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                ImBotBindingDAO dao = context.getDAO(ImBotBindingDAO.class);
                // The bot lookup wins over the agent lookup. With a row botA->agent1, a call for
                // botB and agent1 finds the agent's row and rebinds it to botB. A call for botA
                // and agent2 moves botA's row to agent2.
                ImBotBindingEntity entity = findExisting(dao, channelType, botId, agentId);
                boolean exists = entity != null;
                if (!exists) {
                    entity = new ImBotBindingEntity();
                    // Only new rows get a random UUID id and createdAt; an existing row keeps
                    // both.
                    entity.setId(UUID.randomUUID().toString());
                    entity.setCreatedAt(now);
                }
                entity.setChannelType(channelType);
                entity.setBotId(botId);
                entity.setAgentId(agentId);
                entity.setConnectionId(connectionId);
                entity.setCredentialsJson(credentialsJson);
                // Saving always sets the status to ACTIVE, whatever status the stored row had.
                entity.setStatus("ACTIVE");
                entity.setUpdatedAt(now);
                if (exists) {
                    dao.update(entity);
                } else {
                    dao.add(entity);
                }
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Save im bot binding failed, channelType={}, botId={}, agentId={}", channelType, botId, agentId, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void removeByBotId(String channelType, String botId) {
        if (isBlank(channelType) || isBlank(botId)) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                // Removes the binding of this bot within the given channel only.
                context.getDAO(ImBotBindingDAO.class).remove(buildBotCondition(channelType, botId));
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove im bot binding by botId failed, channelType={}, botId={}", channelType, botId, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void removeByAgentId(String channelType, String agentId) {
        if (isBlank(channelType) || isBlank(agentId)) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                context.getDAO(ImBotBindingDAO.class).remove(buildAgentCondition(channelType, agentId));
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove im bot binding by agentId failed, channelType={}, agentId={}", channelType, agentId, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the bot's row if one exists, otherwise the agent's row, both within the channel.
     * When both exist as separate rows, only the bot's row is returned and the agent's row is left
     * as is.
     */
    private ImBotBindingEntity findExisting(ImBotBindingDAO dao, String channelType, String botId, String agentId) throws Exception {
        ImBotBindingEntity byBotId = dao.findOne(buildBotCondition(channelType, botId));
        if (byBotId != null) {
            return byBotId;
        }
        return dao.findOne(buildAgentCondition(channelType, agentId));
    }

    private QueryCondition buildBotCondition(String channelType, String botId) {
        return new QueryConditionImpl()
                .addRestriction(new EqRestriction("channelType", channelType))
                .addRestriction(new EqRestriction("botId", botId));
    }

    private QueryCondition buildAgentCondition(String channelType, String agentId) {
        return new QueryConditionImpl()
                .addRestriction(new EqRestriction("channelType", channelType))
                .addRestriction(new EqRestriction("agentId", agentId));
    }

    /**
     * Null, empty and whitespace-only strings count as blank; non-blank keys are used untrimmed in
     * the conditions.
     */
    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
