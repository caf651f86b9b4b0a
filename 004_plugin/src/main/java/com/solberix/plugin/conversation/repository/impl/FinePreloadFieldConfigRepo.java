/*
 * Reads and writes preload field configuration rows through PreloadFieldConfigDAO, converting
 * between PreloadFieldConfigEntity rows and PreloadFieldConfigBean objects. The methods without a
 * DAOContext each open their own query or DML action on the shared ConversationDBAccessorManager
 * accessor. The DAOContext overloads run inside an action the caller already holds, so several
 * writes can share one action. Saving is an upsert keyed on subjectId and fieldId and is guarded
 * per fieldId through LockUtil. Each catch block logs the failure and rethrows it wrapped in a
 * RuntimeException.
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

/**
 * The DAOContext overloads serve callers such as FinePreloadSubjectRepo, which run them inside
 * their own query or DML action.
 */
@AutoBind
public class FinePreloadFieldConfigRepo implements PreloadFieldConfigRepo {
    @Override
    public List<PreloadFieldConfigBean> getAll() {
        try {
            List<PreloadFieldConfigEntity> entities = ConversationDBAccessorManager
                    .getDbAccessor()
                    .runQueryAction(context -> {
                        // An empty condition carries no restriction, so find returns every stored
                        // row whatever its subject.
                        QueryConditionImpl queryCondition = new QueryConditionImpl();
                        return context.getDAO(PreloadFieldConfigDAO.class)
                                .find(queryCondition);
                    });
            // Entities become beans only after the query action has returned, outside the action.
            return entities.stream()
                    .map(PreloadFieldConfigBean::fromEntity)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get preload field config error:", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<PreloadFieldConfigBean> getBySubjectId(String subjectId) {
        try {
            // Delegates to the DAOContext overload so the lookup is written once. A failure is
            // logged by that overload and logged again here once it propagates out of the action.
            return ConversationDBAccessorManager
                    .getDbAccessor()
                    .runQueryAction(context -> getBySubjectId(context, subjectId));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get preload field config error:", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<PreloadFieldConfigBean> getBySubjectId(DAOContext daoContext, String subjectId) {
        try {
            QueryConditionImpl queryCondition = new QueryConditionImpl();
            // Matches on subjectId alone, so every field configured for the subject is returned,
            // in the order find yields them.
            queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
            return daoContext.getDAO(PreloadFieldConfigDAO.class)
                    .find(queryCondition)
                    .stream()
                    .map(PreloadFieldConfigBean::fromEntity)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get preload field config error:", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public PreloadFieldConfigBean getByFieldId(String fieldId) {
        // Looks the row up by fieldId only, unlike save, which matches subjectId and fieldId
        // together.
        return PreloadFieldConfigBean.fromEntity(getEntity(fieldId));
    }

    private PreloadFieldConfigEntity getEntity(String fieldId) {
        try {
            return ConversationDBAccessorManager
                    .getDbAccessor()
                    .runQueryAction(context -> {
                        QueryConditionImpl queryCondition = new QueryConditionImpl();
                        queryCondition.addRestriction(new EqRestriction("fieldId", fieldId));
                        return (PreloadFieldConfigEntity) context.getDAO(PreloadFieldConfigDAO.class).findOne(queryCondition);
                    });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get preload field config error:", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * This overload logs failures and rethrows them, like the other methods. It holds the
     * per-fieldId locks of the overload below until the action has committed, taken in one order
     * so that two saves never wait on each other.
     */
    @Override
    public void save(List<PreloadFieldConfigBean> configBeans) {
        // Worked example: beans with fieldIds [b, a, b, null] give [null, a, b]. Each id is locked
        // once, and null sorts first instead of making natural-order comparison throw.
        List<String> fieldIds = configBeans.stream()
                .map(PreloadFieldConfigBean::getFieldId)
                .distinct()
                .sorted(Comparator.nullsFirst(Comparator.naturalOrder()))
                .collect(Collectors.toList());
        fieldIds.forEach(LockUtil::lock);
        try {
            ConversationDBAccessorManager
                    .getDbAccessor()
                    .runDMLAction(daoContext -> {
                        // The inner overload takes the lock of each fieldId again around its own
                        // write, while these outer locks are still held.
                        save(daoContext, configBeans);
                        // The lambda has to return a value for runDMLAction; null is returned
                        // because there is no result.
                        return null;
                    });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Save preload field config error:", e);
            throw new RuntimeException(e);
        } finally {
            // The finally block releases every collected id whether the action succeeded or threw.
            fieldIds.forEach(LockUtil::unlock);
        }
    }

    @Override
    public void save(DAOContext daoContext, List<PreloadFieldConfigBean> configBeans) {
        // Beans are written one at a time in list order. A failure on one bean rethrows and stops
        // the loop, so earlier writes depend on how the surrounding action handles the exception.
        for (PreloadFieldConfigBean configBean : configBeans) {
            PreloadFieldConfigEntity entity = PreloadFieldConfigBean.toEntity(configBean);
            try {
                // 加锁
                LockUtil.lock(entity.getFieldId());
                // 查询出看是否存在
                QueryCondition queryCondition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("subjectId", configBean.getSubjectId()))
                        .addRestriction(new EqRestriction("fieldId", entity.getFieldId()));
                // The existing row is found by subjectId and fieldId together, so one fieldId
                // under two subjects gives two separate rows.
                PreloadFieldConfigEntity existNode = daoContext.getDAO(PreloadFieldConfigDAO.class)
                        .findOne(queryCondition);
                // 如果存在，更新，如果不存在，则新增
                if (existNode != null) {
                    // Copying the stored id makes update target that row. Example: a stored row
                    // with id 7 for s1/f1 receives a new bean for s1/f1, and the bean is written
                    // back as id 7.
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
            ConversationDBAccessorManager
                    .getDbAccessor()
                    .runDMLAction(context -> {
                        QueryConditionImpl queryCondition = new QueryConditionImpl();
                        // Deletes by fieldId whatever the subject, so the field's rows under every
                        // subject are removed, and no LockUtil lock is taken.
                        queryCondition.addRestriction(new EqRestriction("fieldId", fieldId));
                        context.getDAO(PreloadFieldConfigDAO.class)
                                .remove(queryCondition);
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
            ConversationDBAccessorManager
                    .getDbAccessor()
                    .runDMLAction(context -> {
                        QueryConditionImpl queryCondition = new QueryConditionImpl();
                        // A single IN restriction removes every listed fieldId within one DML
                        // action.
                        queryCondition.addRestriction(new InRestriction("fieldId", fieldIds));
                        context.getDAO(PreloadFieldConfigDAO.class)
                                .remove(queryCondition);
                        return null;
                    });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Delete preload field config error:", e);
            throw new RuntimeException(e);
        }
    }
}
