/*
 * Stores and reads user feedback on monitored queries. addOrUpdateFeedbacks replaces the feedback
 * of one query inside a single runDMLAction and then sets hasFeedback on that query's record
 * through MonitorQueryRecordDAO. getFeedbackRecords loads feedback entities for a set of query ids
 * and converts each one back to a bean. Failures in either method are logged and rethrown as
 * RuntimeException.
 */
package com.solberix.plugin.conversation.repository.impl;

import com.solberix.plugin.ai.base.monitor.record.MonitorFeedbackRecordBean;
import com.solberix.plugin.ai.base.repository.MonitorFeedbackRepo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.dao.monitor.MonitorFeedbackDAO;
import com.solberix.plugin.conversation.dao.monitor.MonitorQueryRecordDAO;
import com.solberix.plugin.conversation.entity.monitor.MonitorFeedbackRecordEntity;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.stable.query.restriction.impl.InRestriction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

@AutoBind
public class FineMonitorFeedbackRepo implements MonitorFeedbackRepo {

    /**
     * 覆盖保存同一查询的反馈信息
     */
    @Override
    public void addOrUpdateFeedbacks(List<MonitorFeedbackRecordBean> feedbackRecordBeans) {
        try {
            // An empty list writes nothing and leaves the hasFeedback flag untouched.
            if (CollectionUtils.isNotEmpty(feedbackRecordBeans)) {
                ConversationDBAccessorManager.getDbAccessor().runDMLAction(dbAccessorContext -> {
                    // Only the first bean's queryId drives the delete and the flag. With beans for
                    // q1 and q2, only q1's old feedback is removed and only q1 is flagged,
                    // although the q2 bean is still inserted.
                    String queryId = feedbackRecordBeans.get(0).getQueryId();
                    QueryCondition queryCondition = new QueryConditionImpl().addRestriction(new EqRestriction("queryId", queryId));
                    // Old feedback is removed before inserting, so any entries missing from the
                    // new list do not remain.
                    dbAccessorContext.getDAO(MonitorFeedbackDAO.class).remove(queryCondition);
                    for (MonitorFeedbackRecordBean feedbackRecordBean : feedbackRecordBeans) {
                        dbAccessorContext.getDAO(MonitorFeedbackDAO.class).addOrUpdate((MonitorFeedbackRecordEntity) feedbackRecordBean.toEntity());
                    }
                    // 更新查询记录的反馈字段
                    Map<String, Object> map = new HashMap<>();
                    map.put("hasFeedback", true);
                    // Reuses the queryId condition on the query-record DAO, setting hasFeedback to
                    // true for the matching query record.
                    dbAccessorContext.getDAO(MonitorQueryRecordDAO.class).update(map, queryCondition);
                    return null;
                });
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Save monitor feedback error", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<MonitorFeedbackRecordBean> getFeedbackRecords(Set<String> queryIds) {
        try {
            QueryCondition queryCondition = new QueryConditionImpl().addRestriction(new InRestriction("queryId", queryIds));
            List<MonitorFeedbackRecordEntity> monitorFeedbackRecordEntities =
                    (List) ConversationDBAccessorManager.getDbAccessor().runQueryAction(dbAccessorContext -> dbAccessorContext.getDAO(MonitorFeedbackDAO.class).find(queryCondition));
            // Each entity is mapped back through fromEntity, so callers receive beans in the order
            // the DAO returned them.
            return monitorFeedbackRecordEntities.stream().map(MonitorFeedbackRecordBean::fromEntity).collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get monitor feedback record error", e);
            throw new RuntimeException(e);
        }
    }

}
