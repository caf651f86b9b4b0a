/*
 * Reads and writes preload field config rows through the conversation DB accessor, turning each
 * PreloadFieldConfigEntity into a PreloadFieldConfigBean on the way out and back into an entity on
 * the way in. Reads open their own query action, except the getBySubjectId overload that takes a
 * DAOContext, which runs inside an action the caller already owns. save(List) takes the sorted
 * per-fieldId locks from LockUtil, opens one DML action and hands it to save(DAOContext, List),
 * which looks each bean up and then updates or adds its row. Every failure is logged and rethrown
 * wrapped in a RuntimeException.
 */
package com.solberix.plugin.conversation.repository.impl;

import com.solberix.plugin.conversation.bean.preload.PreloadFieldConfigBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.dao.PreloadFieldConfigDAO;
import com.solberix.plugin.conversation.entity.PreloadFieldConfigEntity;
import com.solberix.plugin.conversation.repository.PreloadFieldConfigRepo;
import com.solberix.plugin.conversation.util.LockUtil;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.db.dao.DAOContext;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.stable.query.restriction.impl.InRestriction;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@AutoBind
public class FinePreloadFieldConfigRepo implements PreloadFieldConfigRepo {

    @Override
    public List<PreloadFieldConfigBean> getAll() {
        try {
            List<PreloadFieldConfigEntity> entities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                // An empty QueryConditionImpl carries no restriction, so find returns every row in
                // the table.
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                return context.getDAO(PreloadFieldConfigDAO.class).find(queryCondition);
            });
            // Conversion to beans happens after the query action has returned, outside the DB
            // action.
            return entities.stream().map(PreloadFieldConfigBean::fromEntity).collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get preload field config error:", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<PreloadFieldConfigBean> getBySubjectId(String subjectId) {
        try {
            // Delegates to the DAOContext overload inside a fresh query action, so both entry
            // points share one filter and one mapping.
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> getBySubjectId(context, subjectId));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get preload field config error:", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<PreloadFieldConfigBean> getBySubjectId(DAOContext daoContext, String subjectId) {
        try {
            QueryConditionImpl queryCondition = new QueryConditionImpl();
            // Exact match on subjectId; a subject with no rows gives an empty list.
            queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
            return daoContext.getDAO(PreloadFieldConfigDAO.class).find(queryCondition).stream()
                    .map(PreloadFieldConfigBean::fromEntity)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get preload field config error:", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public PreloadFieldConfigBean getByFieldId(String fieldId) {
        // Looks up by fieldId alone, across all subjects, and passes the entity to fromEntity as
        // returned, including when no row matched.
        return PreloadFieldConfigBean.fromEntity(getEntity(fieldId));
    }

    private PreloadFieldConfigEntity getEntity(String fieldId) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("fieldId", fieldId));
                // save keys rows by subjectId plus fieldId, so more than one row can carry this
                // fieldId; findOne returns a single one of them.
                return context.getDAO(PreloadFieldConfigDAO.class).findOne(queryCondition);
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get preload field config error:", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Holds the per-fieldId locks of the overload below until the action has committed, taken in
     * one order so that two saves never wait on each other.
     */
    @Override
    public void save(List<PreloadFieldConfigBean> configBeans) {
        // distinct drops repeated ids so each lock is taken once, and the sort puts a null fieldId
        // first instead of throwing. Example: beans with ids b, a, b lock a, then b.
        List<String> fieldIds = configBeans.stream().map(PreloadFieldConfigBean::getFieldId).distinct()
                .sorted(Comparator.nullsFirst(Comparator.naturalOrder())).collect(Collectors.toList());
        fieldIds.forEach(LockUtil::lock);
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(daoContext -> {
                save(daoContext, configBeans);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Save preload field config error:", e);
            throw new RuntimeException(e);
        } finally {
            // Unlocking in the finally releases the locks even when the action throws.
            fieldIds.forEach(LockUtil::unlock);
        }
    }

    /**
     * Upsert per bean, keyed by subjectId plus fieldId. The per-fieldId lock spans the lookup and
     * the write, and save(List) holds it until its action has committed, so two concurrent saves of
     * one field cannot both take the add branch. The first failure stops the loop, and beans after
     * it are not written.
     */
    @Override
    public void save(DAOContext daoContext, List<PreloadFieldConfigBean> configBeans) {
        for (PreloadFieldConfigBean configBean : configBeans) {
            // The entity is built before the try so that the finally can unlock its fieldId.
            PreloadFieldConfigEntity entity = PreloadFieldConfigBean.toEntity(configBean);
            try {
                LockUtil.lock(entity.getFieldId());
                // Both subjectId and fieldId must match, so the same fieldId under another subject
                // is treated as a new row and takes the add branch.
                QueryCondition queryCondition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("subjectId", configBean.getSubjectId()))
                        .addRestriction(new EqRestriction("fieldId", entity.getFieldId()));
                PreloadFieldConfigEntity existNode = daoContext.getDAO(PreloadFieldConfigDAO.class)
                        .findOne(queryCondition);
                if (existNode != null) {
                    // Copying the stored id onto the new entity makes update target the existing
                    // row instead of creating another.
                    entity.setId(existNode.getId());
                    daoContext.getDAO(PreloadFieldConfigDAO.class).update(entity);
                } else {
                    daoContext.getDAO(PreloadFieldConfigDAO.class).add(entity);
                }
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Get DC preload node error:", e);
                throw new RuntimeException(e);
            } finally {
                LockUtil.unlock(entity.getFieldId());
            }
        }
    }

    @Override
    public void remove(String fieldId) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                // Deletes every row with this fieldId, whatever its subject.
                queryCondition.addRestriction(new EqRestriction("fieldId", fieldId));
                context.getDAO(PreloadFieldConfigDAO.class).remove(queryCondition);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Delete preload field config error:", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void remove(Set<String> fieldIds) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                // A single statement removes all rows whose fieldId is in the set, again across
                // all subjects.
                queryCondition.addRestriction(new InRestriction("fieldId", fieldIds));
                context.getDAO(PreloadFieldConfigDAO.class).remove(queryCondition);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Delete preload field config error:", e);
            throw new RuntimeException(e);
        }
    }
}
