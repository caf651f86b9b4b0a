/*
 * Stores and looks up links between an external IM identity and a Dora user name, per channel
 * type, through an ImAccountMappingDAO obtained inside ConversationDBAccessorManager actions.
 * Lookups run in runQueryAction and writes run in runDMLAction, and each builds its filter with
 * one of the private condition builders at the bottom. Blank or null keys never reach the
 * database: finders return null or an empty list, and writers return without doing anything. Any
 * failure inside an action is logged with the keys involved and rethrown wrapped in a
 * RuntimeException.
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
import com.fr.stable.query.restriction.impl.InRestriction;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@AutoBind
public class FineImAccountMappingRepo implements ImAccountMappingRepo {

    /**
     * Returns whatever findOne gives for the row whose channelType and externalIdentity both equal
     * the arguments. It returns null without querying when either key is blank.
     */
    @Override
    public ImAccountMappingEntity findByExternalIdentity(String channelType, String externalIdentity) {
        if (isBlank(channelType) || isBlank(externalIdentity)) {
            return null;
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                ImAccountMappingDAO dao = context.getDAO(ImAccountMappingDAO.class);
                return dao.findOne(buildExternalIdentityCondition(channelType, externalIdentity));
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find im account mapping by external identity failed, channelType={}, externalIdentity={}",
                    channelType, externalIdentity, e);
            // Every exception, checked or not, is wrapped here, so callers see only
            // RuntimeException and must unwrap its cause to reach the DAO error.
            throw new RuntimeException(e);
        }
    }

    /**
     * Updates or inserts, keyed on channelType plus externalIdentity, and it changes the entity
     * passed in. Example: a stored row with id 42 and a status, plus an incoming entity for the
     * same channel and identity with no createdAt and a blank status, ends with id 42 and the
     * stored createdAt and status, and is written with update.
     */
    @Override
    public void save(ImAccountMappingEntity entity) {
        if (entity == null) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                ImAccountMappingDAO dao = context.getDAO(ImAccountMappingDAO.class);
                // findExisting returns null when channelType or externalIdentity is blank, so such
                // an entity is always added as a new row. The Dora user name is not checked, so
                // save can leave two identities linked to one user.
                ImAccountMappingEntity existing = findExisting(dao, entity);
                if (existing != null) {
                    entity.setId(existing.getId());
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
            FineLoggerFactory.getLogger().error("Save im account mapping failed, externalIdentity={}, channelType={}",
                    entity.getExternalIdentity(), entity.getChannelType(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Makes the entity the only link for both its identity and its user within the channel.
     * Nothing is kept from the removed rows, neither id nor createdAt. Example: with feishu rows A
     * to alice and B to bob, replacing with A to bob removes the first row by identity and the
     * second by user name, leaving only A to bob.
     */
    @Override
    public void replaceUserMapping(ImAccountMappingEntity entity) {
        // If any of the three keys is blank, the call does nothing instead of raising an error.
        if (entity == null || isBlank(entity.getChannelType()) || isBlank(entity.getExternalIdentity()) || isBlank(entity.getDoraUserName())) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                ImAccountMappingDAO dao = context.getDAO(ImAccountMappingDAO.class);
                ImAccountMappingEntity existingByExternalIdentity = dao.findOne(
                        buildExternalIdentityCondition(entity.getChannelType(), entity.getExternalIdentity()));
                if (existingByExternalIdentity != null) {
                    dao.remove(buildExternalIdentityCondition(entity.getChannelType(), entity.getExternalIdentity()));
                }
                // This lookup runs after the identity removal, so a row that matched both keys is
                // already gone and is not removed twice.
                ImAccountMappingEntity existingByDoraUserName = dao.findOne(
                        buildDoraUserNameCondition(entity.getChannelType(), entity.getDoraUserName()));
                if (existingByDoraUserName != null) {
                    dao.remove(buildDoraUserNameCondition(entity.getChannelType(), entity.getDoraUserName()));
                }
                dao.add(entity);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Replace im account mapping failed, channelType={}, externalIdentity={}, doraUserName={}",
                    entity.getChannelType(), entity.getExternalIdentity(), entity.getDoraUserName(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Reverse lookup: returns the row in one channel whose doraUserName matches, or null when
     * either argument is blank.
     */
    @Override
    public ImAccountMappingEntity findByDoraUserName(String channelType, String doraUserName) {
        if (isBlank(channelType) || isBlank(doraUserName)) {
            return null;
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                ImAccountMappingDAO dao = context.getDAO(ImAccountMappingDAO.class);
                return dao.findOne(buildDoraUserNameCondition(channelType, doraUserName));
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find im account mapping by dora user name failed, channelType={}, doraUserName={}",
                    channelType, doraUserName, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Fetches one user's rows across several channels with a single IN query. A blank user name,
     * or a null or empty set, returns an empty list without touching the database.
     */
    @Override
    public List<ImAccountMappingEntity> findByDoraUserNameAndChannelTypes(String doraUserName, Set<String> channelTypes) {
        if (isBlank(doraUserName) || channelTypes == null || channelTypes.isEmpty()) {
            return Collections.emptyList();
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                ImAccountMappingDAO dao = context.getDAO(ImAccountMappingDAO.class);
                List<ImAccountMappingEntity> entities = dao.find(
                        buildDoraUserNameAndChannelTypesCondition(doraUserName, channelTypes));
                // A null result from find becomes an empty list, so this method and
                // listByChannelType never return null.
                return entities == null ? Collections.emptyList() : entities;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find im account mappings by dora user name and channel types failed, doraUserName={}",
                    doraUserName, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Lists every row of one channel, sorted by externalIdentity through
     * buildChannelTypeCondition.
     */
    @Override
    public List<ImAccountMappingEntity> listByChannelType(String channelType) {
        if (isBlank(channelType)) {
            return Collections.emptyList();
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                ImAccountMappingDAO dao = context.getDAO(ImAccountMappingDAO.class);
                List<ImAccountMappingEntity> entities = dao.find(buildChannelTypeCondition(channelType));
                return entities == null ? Collections.emptyList() : entities;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("List im account mappings by channelType failed, channelType={}", channelType, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * A blank channel type deletes nothing; it never widens into deleting every mapping.
     */
    @Override
    public void removeByChannelType(String channelType) {
        if (isBlank(channelType)) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                ImAccountMappingDAO dao = context.getDAO(ImAccountMappingDAO.class);
                // Uses the builder without a sort, because a delete needs only the restriction.
                dao.remove(buildChannelTypeOnlyCondition(channelType));
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove im account mappings by channelType failed, channelType={}", channelType, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletes the row for one external identity in a channel; blank keys make it do nothing.
     */
    @Override
    public void removeByExternalIdentity(String channelType, String externalIdentity) {
        if (isBlank(channelType) || isBlank(externalIdentity)) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                ImAccountMappingDAO dao = context.getDAO(ImAccountMappingDAO.class);
                dao.remove(buildExternalIdentityCondition(channelType, externalIdentity));
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove im account mapping failed, channelType={}, externalIdentity={}",
                    channelType, externalIdentity, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Works like removeByExternalIdentity but matches on the Dora user name within the channel.
     */
    @Override
    public void removeByDoraUserName(String channelType, String doraUserName) {
        if (isBlank(channelType) || isBlank(doraUserName)) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                ImAccountMappingDAO dao = context.getDAO(ImAccountMappingDAO.class);
                dao.remove(buildDoraUserNameCondition(channelType, doraUserName));
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove im account mapping failed, channelType={}, doraUserName={}",
                    channelType, doraUserName, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Called inside save's DML action with that action's DAO, so the lookup and the later write
     * share one context.
     */
    private ImAccountMappingEntity findExisting(ImAccountMappingDAO dao, ImAccountMappingEntity entity) throws Exception {
        if (isBlank(entity.getChannelType()) || isBlank(entity.getExternalIdentity())) {
            return null;
        }
        return dao.findOne(buildExternalIdentityCondition(entity.getChannelType(), entity.getExternalIdentity()));
    }

    /**
     * Both restrictions go on one condition, so a row must match channelType and externalIdentity.
     * The field names are given as strings and must match the entity's property names.
     */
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

    private QueryCondition buildDoraUserNameAndChannelTypesCondition(String doraUserName, Set<String> channelTypes) {
        return new QueryConditionImpl()
                .addRestriction(new EqRestriction("doraUserName", doraUserName))
                .addRestriction(new InRestriction("channelType", new LinkedHashSet<>(channelTypes)));
    }

    private QueryCondition buildChannelTypeCondition(String channelType) {
        return new QueryConditionImpl()
                .addRestriction(new EqRestriction("channelType", channelType))
                .addSort("externalIdentity");
    }

    private QueryCondition buildChannelTypeOnlyCondition(String channelType) {
        return new QueryConditionImpl()
                .addRestriction(new EqRestriction("channelType", channelType));
    }

    /**
     * A string of only whitespace counts as blank, but non-blank values are passed to the queries
     * untrimmed, so " x" and "x" are different keys.
     */
    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
