/*
 * Persists IM account mappings through the conversation database accessor, running lookups as
 * query actions and writes as DML actions built from equality conditions on channelType plus one
 * other column. Every public method first checks its keys with isBlank. On a blank key it returns
 * null or an empty list, or does nothing, without touching the database. Any failure inside an
 * action is logged with its keys and rethrown wrapped in a RuntimeException, so callers only see
 * unchecked errors. save upserts on channel and external identity, while replaceUserMapping makes
 * a mapping exclusive on both sides.
 */
package com.solberix.plugin.dora.im.repository.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.dora.im.dao.ImAccountMappingDAO;
import com.solberix.plugin.dora.im.entity.ImAccountMappingEntity;
import com.solberix.plugin.dora.im.repository.ImAccountMappingRepo;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;

import java.util.Collections;
import java.util.List;

@AutoBind
public class FineImAccountMappingRepo implements ImAccountMappingRepo {

    @Override
    public ImAccountMappingEntity findByExternalIdentity(String channelType, String externalIdentity) {
        // A blank channel or identity returns null without querying, so callers cannot tell it
        // apart from a missing row.
        if (isBlank(channelType) || isBlank(externalIdentity)) {
            return null;
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> context.getDAO(ImAccountMappingDAO.class).findOne(buildExternalIdentityCondition(channelType, externalIdentity)));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find im account mapping by external identity failed, channelType={}, externalIdentity={}", channelType, externalIdentity, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void save(ImAccountMappingEntity entity) {
        if (entity == null) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                ImAccountMappingDAO dao = context.getDAO(ImAccountMappingDAO.class);
                // If either key is blank, findExisting returns null and the entity is added as a
                // new row.
                ImAccountMappingEntity existing = findExisting(dao, entity);
                if (existing != null) {
                    // The stored id is copied so that update targets the existing row rather than
                    // a second row being created.
                    entity.setId(existing.getId());
                    // Fields the caller left empty keep their stored values; for example an entity
                    // with null createdAt and status "  " inherits both from the existing row,
                    // while its other fields go to update as given.
                    if (entity.getCreatedAt() == null) {
                        entity.setCreatedAt(existing.getCreatedAt());
                    }
                    if (isBlank(entity.getStatus())) {
                        entity.setStatus(existing.getStatus());
                    }
                    dao.update(entity);
                } else {
                    dao.add(entity);
                }
                return null;
            });
        } catch (Exception e) {
            // entity cannot be null here because the null case returned before the try.
            FineLoggerFactory.getLogger().error("Save im account mapping failed, externalIdentity={}, channelType={}", entity.getExternalIdentity(), entity.getChannelType(), e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void replaceUserMapping(ImAccountMappingEntity entity) {
        // All three keys must be non-blank, otherwise the call silently does nothing.
        if (entity == null || isBlank(entity.getChannelType()) || isBlank(entity.getExternalIdentity()) || isBlank(entity.getDoraUserName())) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                ImAccountMappingDAO dao = context.getDAO(ImAccountMappingDAO.class);
                // Both sides are cleared before the add, so afterwards the entity is the only row
                // holding its external identity or its user name in this channel. Example: with
                // rows u1->alice and u2->bob, replacing with u1->bob removes both and then adds
                // u1->bob.
                ImAccountMappingEntity byExternalIdentity = dao.findOne(buildExternalIdentityCondition(entity.getChannelType(), entity.getExternalIdentity()));
                if (byExternalIdentity != null) {
                    // The condition is rebuilt for the remove; the found entity only decides
                    // whether a remove is issued.
                    dao.remove(buildExternalIdentityCondition(entity.getChannelType(), entity.getExternalIdentity()));
                }
                // This lookup runs after the first removal, so a row that matched both keys is
                // already gone and is not found again.
                ImAccountMappingEntity byDoraUserName = dao.findOne(buildDoraUserNameCondition(entity.getChannelType(), entity.getDoraUserName()));
                if (byDoraUserName != null) {
                    dao.remove(buildDoraUserNameCondition(entity.getChannelType(), entity.getDoraUserName()));
                }
                // The entity is added as given: no id or timestamps are filled in here, unlike
                // save, which reuses the stored id.
                dao.add(entity);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Replace im account mapping failed, channelType={}, externalIdentity={}, doraUserName={}",
                    entity.getChannelType(), entity.getExternalIdentity(), entity.getDoraUserName(), e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public ImAccountMappingEntity findByDoraUserName(String channelType, String doraUserName) {
        if (isBlank(channelType) || isBlank(doraUserName)) {
            return null;
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> context.getDAO(ImAccountMappingDAO.class).findOne(buildDoraUserNameCondition(channelType, doraUserName)));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find im account mapping by dora user name failed, channelType={}, doraUserName={}", channelType, doraUserName, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<ImAccountMappingEntity> listByChannelType(String channelType) {
        if (isBlank(channelType)) {
            // The empty list from Collections.emptyList is immutable, so callers must not add to
            // it.
            return Collections.emptyList();
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                // Rows come back ordered by externalIdentity through the sort in
                // buildChannelTypeCondition.
                List<ImAccountMappingEntity> entities = context.getDAO(ImAccountMappingDAO.class).find(buildChannelTypeCondition(channelType));
                // A null from find becomes an empty list, so the action never yields null.
                return entities != null ? entities : Collections.emptyList();
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("List im account mappings by channelType failed, channelType={}", channelType, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void removeByChannelType(String channelType) {
        if (isBlank(channelType)) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                // Uses the condition without a sort, since order does not affect which rows are
                // removed; every mapping of the channel is deleted.
                context.getDAO(ImAccountMappingDAO.class).remove(buildChannelTypeOnlyCondition(channelType));
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove im account mappings by channelType failed, channelType={}", channelType, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void removeByExternalIdentity(String channelType, String externalIdentity) {
        if (isBlank(channelType) || isBlank(externalIdentity)) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                // Only the row for this identity in this channel is removed; the same identity in
                // other channels stays mapped.
                context.getDAO(ImAccountMappingDAO.class).remove(buildExternalIdentityCondition(channelType, externalIdentity));
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove im account mapping failed, channelType={}, externalIdentity={}", channelType, externalIdentity, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void removeByDoraUserName(String channelType, String doraUserName) {
        if (isBlank(channelType) || isBlank(doraUserName)) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                context.getDAO(ImAccountMappingDAO.class).remove(buildDoraUserNameCondition(channelType, doraUserName));
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove im account mapping failed, channelType={}, doraUserName={}", channelType, doraUserName, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Finds the stored row with the same channel and external identity. Blank keys skip the query
     * and return null, so save falls back to add.
     */
    private ImAccountMappingEntity findExisting(ImAccountMappingDAO dao, ImAccountMappingEntity entity) throws Exception {
        if (isBlank(entity.getChannelType()) || isBlank(entity.getExternalIdentity())) {
            return null;
        }
        return dao.findOne(buildExternalIdentityCondition(entity.getChannelType(), entity.getExternalIdentity()));
    }

    private QueryCondition buildExternalIdentityCondition(String channelType, String externalIdentity) {
        return new QueryConditionImpl()
                .addRestriction(new EqRestriction("channelType", channelType))
                .addRestriction(new EqRestriction("externalIdentity", externalIdentity));
    }

    private QueryCondition buildDoraUserNameCondition(String channelType, String doraUserName) {
        return new QueryConditionImpl()
                .addRestriction(new EqRestriction("channelType", channelType))
                .addRestriction(new EqRestriction("doraUserName", doraUserName));
    }

    private QueryCondition buildChannelTypeCondition(String channelType) {
        return new QueryConditionImpl()
                .addRestriction(new EqRestriction("channelType", channelType))
                .addSort("externalIdentity");
    }

    private QueryCondition buildChannelTypeOnlyCondition(String channelType) {
        return new QueryConditionImpl().addRestriction(new EqRestriction("channelType", channelType));
    }

    /**
     * Treats null, empty and whitespace-only strings such as "  " as blank; keys are not trimmed
     * before querying, so " a" and "a" are different keys.
     */
    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
