/*
 * Reads and writes per-user counts for subjects through the conversation DB accessor, keyed by
 * subjectId and userId. Reads run in runQueryAction and map each SubjectUserCountEntity to a
 * SubjectUserCountBean. Writes run in runDMLAction. Every method logs a failure and rethrows it
 * wrapped in RuntimeException, so callers never get a checked exception or a silent empty result
 * on error.
 */
package com.solberix.plugin.conversation.repository.impl;

import com.solberix.plugin.conversation.bean.monitor.record.SubjectUserCountBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.dao.statistics.SubjectUserCountDAO;
import com.solberix.plugin.conversation.entity.statistics.SubjectUserCountEntity;
import com.solberix.plugin.conversation.repository.SubjectUserCountRepo;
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
            // The DAO is only taken from the daoContext handed to this lambda, so it is used
            // within the accessor's query action and not outside it.
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(daoContext -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                //构造查询条件
                queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                SubjectUserCountDAO dao = daoContext.getDAO(SubjectUserCountDAO.class);
                // Each matching entity becomes one bean in entity order; no match gives an empty
                // list, not null.
                return dao.find(queryCondition).stream().map(SubjectUserCountBean::fromEntity).collect(Collectors.toList());
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get subject user count by subject id error:", e);
            // Wrapping keeps the original exception as the cause, so the stack trace survives
            // after the error log above.
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<SubjectUserCountBean> findByUserIdAnSubjectIds(String userId, List<String> subjectIds) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(daoContext -> {
                // The userId equality and the subjectId IN restriction go on one condition.
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                //构造查询条件
                queryCondition.addRestriction(new EqRestriction("userId", userId)).addRestriction(new InRestriction("subjectId", new HashSet<>(subjectIds)));
                // subjectIds is copied into a HashSet before this point, so duplicate ids count
                // once: ["a","a","b"] queries the set {a, b}. A null list throws inside the lambda
                // and reaches the catch below.
                SubjectUserCountDAO dao = daoContext.getDAO(SubjectUserCountDAO.class);
                return dao.find(queryCondition).stream().map(SubjectUserCountBean::fromEntity).collect(Collectors.toList());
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
                // Both equality restrictions are added to this one condition, so findOne searches
                // on subjectId and userId together.
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                //构造查询条件
                queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                queryCondition.addRestriction(new EqRestriction("userId", userId));
                SubjectUserCountDAO dao = daoContext.getDAO(SubjectUserCountDAO.class);
                // The result of findOne goes straight to fromEntity, so how a missing row is
                // handled is decided there.
                return SubjectUserCountBean.fromEntity(dao.findOne(queryCondition));
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get subject user count by subject id and user id error:", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Replaces the row for the bean's subjectId and userId rather than adding to its count: the
     * stored value becomes exactly getCount().
     */
    @Override
    public void save(SubjectUserCountBean subjectUserCountBean) {
        try {
            // The remove and the addOrUpdate run in one DML action, so the delete-then-insert pair
            // is done under a single accessor call.
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(dm -> {
                SubjectUserCountDAO dao = dm.getDAO(SubjectUserCountDAO.class);
                //构造查询条件
                QueryCondition queryCondition = new QueryConditionImpl().addRestriction(new EqRestriction("subjectId", subjectUserCountBean.getSubjectId())).addRestriction(new EqRestriction("userId", subjectUserCountBean.getUserId()));
                //移除
                dao.remove(queryCondition);
                //保存
                dao.addOrUpdate(new SubjectUserCountEntity(subjectUserCountBean.getSubjectId(), subjectUserCountBean.getUserId(), subjectUserCountBean.getCount()));
                // The DML callback must return a value; null is returned because nothing reads it.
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
            // Deletes every row matching both subjectId and userId; if none match, the call
            // changes nothing.
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(dm -> {
                SubjectUserCountDAO dao = dm.getDAO(SubjectUserCountDAO.class);
                //构造查询条件
                QueryCondition queryCondition = new QueryConditionImpl().addRestriction(new EqRestriction("subjectId", subjectId)).addRestriction(new EqRestriction("userId", userId));
                //移除
                dao.remove(queryCondition);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Delete subject user count by subject id and user id error:", e);
            throw new RuntimeException(e);
        }
    }
}
