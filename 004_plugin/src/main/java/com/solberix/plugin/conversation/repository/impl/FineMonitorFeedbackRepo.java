/*
 * Stores and reads feedback records for monitored queries. Saving replaces all feedback for a
 * query in one DML action: it removes the old rows, adds the new ones and sets hasFeedback on the
 * matching query record. Reading fetches feedback entities for a set of query ids and converts
 * them to beans. Failures are logged and rethrown as RuntimeException.
 */
package com.solberix.plugin.conversation.repository.impl;

import com.solberix.plugin.conversation.bean.monitor.record.MonitorFeedbackRecordBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.dao.monitor.MonitorFeedbackDAO;
import com.solberix.plugin.conversation.dao.monitor.MonitorQueryRecordDAO;
import com.solberix.plugin.conversation.entity.monitor.MonitorFeedbackRecordEntity;
import com.solberix.plugin.conversation.repository.MonitorFeedbackRepo;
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

    @Override
    public void addOrUpdateFeedbacks(List<MonitorFeedbackRecordBean> feedbackRecordBeans) {
        try {
            // Only a list that CollectionUtils judges non-empty reaches the database. Otherwise
            // nothing is removed and the query record is not flagged.
            if (CollectionUtils.isNotEmpty(feedbackRecordBeans)) {
                ConversationDBAccessorManager.getDbAccessor().runDMLAction(
                        context -> {
                            // The query id comes only from the first bean. The delete and the flag
                            // both use it, even though each bean is still written from its own
                            // entity.
                            String queryId = feedbackRecordBeans.get(0).getQueryId();
                            QueryCondition condition = new QueryConditionImpl()
                                    .addRestriction(new EqRestriction("queryId", queryId));
                            // Deleting first makes the save a full replacement: feedback rows for
                            // this query that are missing from the new list are gone afterwards.
                            context.getDAO(MonitorFeedbackDAO.class).remove(condition);
                            for (MonitorFeedbackRecordBean feedbackRecordBean : feedbackRecordBeans) {
                                context.getDAO(MonitorFeedbackDAO.class)
                                        .addOrUpdate((MonitorFeedbackRecordEntity) feedbackRecordBean.toEntity());
                            }
                            Map<String, Object> map = new HashMap<>();
                            map.put("hasFeedback", true);
                            // The same queryId condition marks the query record as having
                            // feedback. This runs in the same DML action as the delete and the
                            // inserts.
                            context.getDAO(MonitorQueryRecordDAO.class).update(map, condition);
                            return null;
                        }
                );
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Save monitor feedback error", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<MonitorFeedbackRecordBean> getFeedbackRecords(Set<String> queryIds) {
        try {
            QueryCondition condition = new QueryConditionImpl()
                    .addRestriction(new InRestriction("queryId", queryIds));
            // The condition matches any id in the set, so feedback for many queries is loaded in
            // one query.
            List<MonitorFeedbackRecordEntity> monitorFeedbackRecordEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(
                    context -> context.getDAO(MonitorFeedbackDAO.class).find(condition)
            );
            // Each entity is converted back to a bean. The list keeps the order the DAO returned.
            return monitorFeedbackRecordEntities.stream().map(MonitorFeedbackRecordBean::fromEntity).collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get monitor feedback record error", e);
            throw new RuntimeException(e);
        }
    }
}
