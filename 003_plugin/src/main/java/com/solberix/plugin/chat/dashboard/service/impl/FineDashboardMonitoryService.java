/*
 * Records dashboard chat queries in the monitor store and later attaches error details to them by
 * queryId. Every repository write is handed to the shared monitor-record writer pool, so callers
 * return without waiting on storage. save stores a record already marked as successful. A failure
 * is added afterwards through updateError, using the same queryId.
 */
package com.solberix.plugin.chat.dashboard.service.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.monitor.record.MonitorQueryRecordBean;
import com.solberix.plugin.ai.base.monitor.record.QueryType;
import com.solberix.plugin.ai.base.repository.MonitorRepo;
import com.solberix.plugin.chat.dashboard.service.DashboardMonitorService;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.thread.ConversationThreadPool;
import com.solberix.plugin.conversation.thread.ConversationThreadPoolManager;
import com.fr.log.FineLoggerFactory;

@AutoBind
public class FineDashboardMonitoryService implements DashboardMonitorService {
    private final MonitorRepo monitorRepo = ConversationContext.getBean(MonitorRepo.class);

    /**
     * Taken once from the MONITOR_RECORD_WRITER entry of the pool manager and shared by both
     * methods.
     */
    private final ConversationThreadPool monitorWriterThreadPool = ConversationThreadPoolManager.MONITOR_RECORD_WRITER.getConversationTreadPool();

    @Override
    public void save(String query, long queryTime, String userId, String queryId) {
        try {
            MonitorQueryRecordBean monitorQueryRecordBean = new MonitorQueryRecordBean();
            monitorQueryRecordBean.setQueryType(QueryType.DASHBOARD);
            // Dashboard queries have no real subject, so each record gets this fixed subject id
            // and the DASHBOARD query type to tell it apart from subject-based queries.
            monitorQueryRecordBean.setSubjectId("CHAT_DASHBOARD_SUBJECT_ID");
            monitorQueryRecordBean.setQueryTime(queryTime);
            monitorQueryRecordBean.setUserId(userId);
            monitorQueryRecordBean.setSentence(QuerySentence.createSimpleSentence(query));
            monitorQueryRecordBean.setQueryId(queryId);
            monitorQueryRecordBean.setSuccess(true);

            // Only building the record and submitting the task are inside the try. An exception
            // thrown by the repository later, on the pool thread, is not caught or logged by this
            // catch.
            monitorWriterThreadPool.execute(() -> monitorRepo.saveQueryRecordWithoutAssociations(monitorQueryRecordBean));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("save monitor query record error: ", e);
        }
    }

    @Override
    public void updateError(String queryId, String errorCode, String errorDetail, UserAuthority userAuthority) {
        // Unlike save, nothing here catches a failure to submit the task, so it reaches the
        // caller.
        monitorWriterThreadPool.execute(() -> monitorRepo.updateError(queryId, errorCode, errorDetail, userAuthority));
    }
}
