/*
 * Stores links between an item id and a tag id, each link also carrying an item type, and reads
 * them back either grouped by tag or as flat id lists. Most methods run on a DAOContext the caller
 * passes in, so their reads and writes join whatever context the caller already holds. The
 * two-argument remove is the exception: it opens its own DML action through the shared
 * ConversationDBAccessorManager accessor. Writes add a link only when the tag/item pair is not yet
 * stored, and delete by that same pair. Every failure is logged and rethrown wrapped in a
 * RuntimeException.
 */
package com.solberix.plugin.conversation.repository.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.dao.ItemToTagDAO;
import com.solberix.plugin.conversation.entity.ItemToTagEntity;
import com.solberix.plugin.conversation.repository.ItemToTagRepo;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.db.dao.DAOContext;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

@AutoBind
public class FineItemToTagRepo implements ItemToTagRepo {

    @Override
    public Map<String, List<String>> getAllByType(DAOContext context, String itemType) {
        try {
            Map<String, List<String>> tagToDashboardsMap = new HashMap<>();
            
            QueryConditionImpl queryCondition = new QueryConditionImpl();
            queryCondition.addRestriction(new EqRestriction("itemType", itemType));
            List<ItemToTagEntity> entities = context.getDAO(ItemToTagDAO.class).find(queryCondition);
            // Duplicate link rows are not collapsed, so the same item id can appear twice in one
            // list. A null tag id becomes a null key, which HashMap accepts.
            entities.forEach(entity -> {
                // Rows without an item id are skipped. A tag whose only rows lack an item id is
                // therefore absent from the map, not mapped to an empty list.
                if (entity.getItemId() != null) {
                    tagToDashboardsMap.computeIfAbsent(entity.getTagId(), key -> new ArrayList<>()).add(entity.getItemId());
                }
            });
            return tagToDashboardsMap;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get all dashboard to tag relation error:", e);
            // Wrapping the exception keeps the interface free of checked exceptions while keeping
            // the original as the cause.
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<String> findTagIdsByItemId(DAOContext context, String itemId, String itemType) {
        try {
            QueryConditionImpl queryCondition = new QueryConditionImpl();
            queryCondition.addRestriction(new EqRestriction("itemId", itemId));
            queryCondition.addRestriction(new EqRestriction("itemType", itemType));
            List<ItemToTagEntity> dashboardToTagEntities = context.getDAO(ItemToTagDAO.class).find(queryCondition);
            return dashboardToTagEntities.stream().map(ItemToTagEntity::getTagId).collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get all dashboard to tag relation error:", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<String> findItemIdsByTagId(DAOContext context, String tagId) {
        try {
            QueryConditionImpl queryCondition = new QueryConditionImpl();
            queryCondition.addRestriction(new EqRestriction("tagId", tagId));
            List<ItemToTagEntity> dashboardToTagEntities = context.getDAO(ItemToTagDAO.class).find(queryCondition);
            return dashboardToTagEntities.stream().map(ItemToTagEntity::getItemId).collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get dashboard by tag id error:", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void addIfAbsent(DAOContext context, String itemId, String tagId, String itemType) {
        try {
            QueryCondition queryCondition = new QueryConditionImpl()
                    .addRestriction(new EqRestriction("tagId", tagId))
                    .addRestriction(new EqRestriction("itemId", itemId));
            ItemToTagEntity itemToTag = context.getDAO(ItemToTagDAO.class).findOne(queryCondition);
            if (itemToTag == null) {
                ItemToTagEntity itemToTagEntity = new ItemToTagEntity();
                itemToTagEntity.setTagId(tagId);
                itemToTagEntity.setItemId(itemId);
                itemToTagEntity.setItemType(itemType);
                // The row key is a fresh random UUID string, so it is independent of the tag/item
                // pair.
                itemToTagEntity.setId(UUID.randomUUID().toString());
                context.getDAO(ItemToTagDAO.class).add(itemToTagEntity);
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Add dashboard to tag relation error:", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void remove(DAOContext context, String itemId, String tagId) {
        try {
            QueryCondition queryCondition = new QueryConditionImpl()
                    .addRestriction(new EqRestriction("tagId", tagId))
                    .addRestriction(new EqRestriction("itemId", itemId));
            context.getDAO(ItemToTagDAO.class).remove(queryCondition);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Delete dashboard to tag relation error:", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void remove(String itemId, String tagId) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(ctx -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("itemId", itemId));
                queryCondition.addRestriction(new EqRestriction("tagId", tagId));
                ctx.getDAO(ItemToTagDAO.class).remove(queryCondition);
                // The callback has to return a value, and nothing is needed from it.
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Delete item to tag error:", e);
            throw new RuntimeException(e);
        }
    }
}
