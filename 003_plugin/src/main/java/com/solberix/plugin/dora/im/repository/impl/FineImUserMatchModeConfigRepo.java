/*
 * Reads and upserts the user match mode configuration for each channel type, looked up by
 * channelType alone, through the conversation database accessor. findByChannelType returns null
 * for a blank channel type and otherwise queries one row. save looks up the stored row with
 * findExisting inside the same DML action, then either adds the caller's entity or updates it in
 * place of the stored row. Failures in either method are logged and rethrown as RuntimeException.
 */
package com.solberix.plugin.dora.im.repository.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.dora.im.dao.ImUserMatchModeConfigDAO;
import com.solberix.plugin.dora.im.entity.ImUserMatchModeConfigEntity;
import com.solberix.plugin.dora.im.repository.ImUserMatchModeConfigRepo;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;

@AutoBind
public class FineImUserMatchModeConfigRepo implements ImUserMatchModeConfigRepo {

    @Override
    public ImUserMatchModeConfigEntity findByChannelType(String channelType) {
        if (isBlank(channelType)) {
            return null;
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                ImUserMatchModeConfigDAO dao = context.getDAO(ImUserMatchModeConfigDAO.class);
                return dao.findOne(buildChannelTypeCondition(channelType));
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find im user match mode config failed, channelType={}", channelType, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void save(ImUserMatchModeConfigEntity entity) {
        // Only a null entity is skipped. A blank channel type makes findExisting return null, so
        // the entity is then added as a new row.
        if (entity == null) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                ImUserMatchModeConfigDAO dao = context.getDAO(ImUserMatchModeConfigDAO.class);
                ImUserMatchModeConfigEntity existing = findExisting(dao, entity.getChannelType());
                if (existing == null) {
                    dao.add(entity);
                } else {
                    // Copying the stored id makes update target the existing row. createdAt comes
                    // from the stored row unless the caller already set one.
                    entity.setId(existing.getId());
                    if (entity.getCreatedAt() == null) {
                        entity.setCreatedAt(existing.getCreatedAt());
                    }
                    dao.update(entity);
                }
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Save im user match mode config failed, channelType={}", entity.getChannelType(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null for a blank channel type without querying. It declares Exception because it
     * runs with the DAO inside the DML action.
     */
    private ImUserMatchModeConfigEntity findExisting(ImUserMatchModeConfigDAO dao, String channelType) throws Exception {
        if (isBlank(channelType)) {
            return null;
        }
        return dao.findOne(buildChannelTypeCondition(channelType));
    }

    private QueryCondition buildChannelTypeCondition(String channelType) {
        return new QueryConditionImpl()
                .addRestriction(new EqRestriction("channelType", channelType));
    }

    private boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

}
