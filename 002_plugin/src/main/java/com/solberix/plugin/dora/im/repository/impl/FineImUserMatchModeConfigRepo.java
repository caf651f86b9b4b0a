/*
 * Stores one user match mode configuration row per channel type through the conversation DB
 * accessor. Lookups run inside query actions. Save runs inside a DML action that looks for an
 * existing row with the same channel type, then updates it in place or inserts a new one. Blank or
 * empty input returns early without touching the database. Any failure is logged and rethrown
 * wrapped in a RuntimeException.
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
import com.fr.stable.query.restriction.impl.InRestriction;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@AutoBind
public class FineImUserMatchModeConfigRepo implements ImUserMatchModeConfigRepo {
    @Override
    public ImUserMatchModeConfigEntity findByChannelType(String channelType) {
        // A null or whitespace-only channel type returns null without querying, so the caller sees
        // the same result as when no row exists.
        if (isBlank(channelType)) {
            return null;
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction((context) -> {
                ImUserMatchModeConfigDAO dao = context.getDAO(ImUserMatchModeConfigDAO.class);
                // Matches the row by exact equality on channelType and returns the entity, or null
                // when there is none.
                return dao.findOne(buildChannelTypeCondition(channelType));
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find im user match mode config failed, channelType={}", channelType, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<ImUserMatchModeConfigEntity> listByChannelTypes(Set<String> channelTypes) {
        if (channelTypes == null || channelTypes.isEmpty()) {
            return Collections.emptyList();
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction((context) -> {
                ImUserMatchModeConfigDAO dao = context.getDAO(ImUserMatchModeConfigDAO.class);
                List<ImUserMatchModeConfigEntity> entities = dao.find(buildChannelTypesCondition(channelTypes));
                // A null DAO result becomes an empty list, so this method never returns null,
                // whether the input was empty or the query found nothing.
                return entities != null ? entities : Collections.<ImUserMatchModeConfigEntity>emptyList();
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("List im user match mode configs failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void save(ImUserMatchModeConfigEntity entity) {
        // Saving null is a silent no-op and nothing is written.
        if (entity == null) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction((context) -> {
                ImUserMatchModeConfigDAO dao = context.getDAO(ImUserMatchModeConfigDAO.class);
                // The lookup runs in the same DML action as the write. Rows are keyed only by
                // channel type, so saving twice for "x" updates the first row rather than adding a
                // second. A blank channel type finds nothing and always inserts.
                ImUserMatchModeConfigEntity existing = findExisting(dao, entity.getChannelType());
                if (existing != null) {
                    // The caller's entity is changed in place: it takes the stored id so the
                    // update hits that row, and a null createdAt is filled from the stored row so
                    // the original creation time is kept.
                    entity.setId(existing.getId());
                    if (entity.getCreatedAt() == null) {
                        entity.setCreatedAt(existing.getCreatedAt());
                    }
                    dao.update(entity);
                } else {
                    dao.add(entity);
                }
                // The DML action expects a return value; save has no result, so null is returned.
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Save im user match mode config failed, channelType={}",
                entity.getChannelType(), e);
            throw new RuntimeException(e);
        }
    }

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

    private QueryCondition buildChannelTypesCondition(Set<String> channelTypes) {
        return new QueryConditionImpl()
            .addRestriction(new InRestriction("channelType", new LinkedHashSet<String>(channelTypes)));
    }

    private boolean isBlank(String value) {
        // Whitespace-only strings count as blank, so "  " returns true.
        return value == null || value.trim().isEmpty();
    }
}
