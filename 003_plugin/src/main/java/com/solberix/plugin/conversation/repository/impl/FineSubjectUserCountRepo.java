/*
 * Reads and writes per-user subject counts, mapping SubjectUserCountEntity rows to
 * SubjectUserCountBean objects through the conversation DB accessor. Each method builds equality
 * or IN restrictions on subjectId and userId inside a query or DML callback. Every failure is
 * logged with a message naming the operation and then rethrown wrapped in a RuntimeException.
 * Saving replaces instead of merging: it removes the stored rows for the subject and user pair and
 * inserts one entity carrying the bean's count.
 */
package com.solberix.plugin.conversation.repository.impl;

import com.solberix.plugin.conversation.bean.monitor.record.SubjectUserCountBean;
import com.solberix.plugin.ai.base.repository.SubjectUserCountRepo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.dao.statistics.SubjectUserCountDAO;
import com.solberix.plugin.conversation.entity.statistics.SubjectUserCountEntity;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.stable.query.restriction.impl.InRestriction;

import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

@AutoBind
public class FineSubjectUserCountRepo implements SubjectUserCountRepo {
    @Override
    public List<SubjectUserCountBean> findBySubjectId(String subjectId) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(daoContext -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                List<SubjectUserCountEntity> find = daoContext.getDAO(SubjectUserCountDAO.class).find(queryCondition);
                return find.stream().map(SubjectUserCountBean::fromEntity).collect(Collectors.toList());
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get subject user count by subject id error:", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<SubjectUserCountBean> findByUserIdAnSubjectIds(String userId, List<String> subjectIds) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(daoContext -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("userId", userId))
                        .addRestriction(new InRestriction("subjectId", new HashSet<>(subjectIds)));
                List<SubjectUserCountEntity> find = daoContext.getDAO(SubjectUserCountDAO.class).find(queryCondition);
                return find.stream().map(SubjectUserCountBean::fromEntity).collect(Collectors.toList());
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get subject user count by user id error:", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public SubjectUserCountBean findBySubjectIdAndUserId(String subjectId, String userId) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(daoContext -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                queryCondition.addRestriction(new EqRestriction("userId", userId));
                SubjectUserCountEntity find = daoContext.getDAO(SubjectUserCountDAO.class).findOne(queryCondition);
                return SubjectUserCountBean.fromEntity(find);
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get subject user count by subject id and user id error:", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void save(SubjectUserCountBean subjectUserCountBean) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(daoContext -> {
                SubjectUserCountDAO subjectUserCountDAO = daoContext.getDAO(SubjectUserCountDAO.class);
                QueryCondition queryCondition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("subjectId", subjectUserCountBean.getSubjectId()))
                        .addRestriction(new EqRestriction("userId", subjectUserCountBean.getUserId()));
                // Removing first, inside the same DML action, leaves exactly one row for the pair
                // however many were stored. Reversing the two calls would delete the row just
                // written.
                subjectUserCountDAO.remove(queryCondition);
                subjectUserCountDAO.addOrUpdate(new SubjectUserCountEntity(subjectUserCountBean.getSubjectId(), subjectUserCountBean.getUserId(), subjectUserCountBean.getCount()));
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Save subject user count error:", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void deleteBySubjectIdAndUserId(String subjectId, String userId) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(daoContext -> {
                SubjectUserCountDAO subjectUserCountDAO = daoContext.getDAO(SubjectUserCountDAO.class);
                QueryCondition queryCondition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("subjectId", subjectId))
                        .addRestriction(new EqRestriction("userId", userId));
                subjectUserCountDAO.remove(queryCondition);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Delete subject user count by subject id and user id error:", e);
            throw new RuntimeException(e);
        }
    }
}
