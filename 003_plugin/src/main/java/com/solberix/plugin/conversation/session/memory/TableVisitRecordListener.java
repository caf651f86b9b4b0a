/*
 * Records a visit for every table behind a session's subjects whenever the session is opened or
 * its subjects are refreshed. Each available subject's schema supplies its table ids, and one
 * FineTableService request is sent per subject. A FineEngineException from that request is logged
 * rather than rethrown, so a failed record does not abort the session event.
 */
package com.solberix.plugin.conversation.session.memory;

import com.solberix.burger.api.request.configuration.ResourceIdsRequestBean;
import com.solberix.common.api.service.conf.FineTableService;
import com.solberix.common.exception.FineEngineException;
import com.solberix.plugin.ai.base.session.ChatSession;
import com.solberix.plugin.conversation.session.ConversationSessionContext;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.session.listener.SessionListener;
import com.solberix.service.StableManager;
import com.fr.log.FineLoggerFactory;

import java.util.List;

public class TableVisitRecordListener implements SessionListener {

    @Override
    public void onOpened(ChatSession session) {
        recordSubjectTableVisit(session);
    }

    @Override
    public void onRefreshSubject(ChatSession session) {
        recordSubjectTableVisit(session);
    }

    private static void recordSubjectTableVisit(ChatSession session) {
        ConversationSessionContext sessionContext = (ConversationSessionContext) session.getSessionContext();
        List<ConversationSubjectSessionInfo> availableSubjectSessionInfos =
                sessionContext.getAvailableSubjectSessionInfos();
        // An empty subject list sends no request at all.
        for (ConversationSubjectSessionInfo availableSubjectSessionInfo : availableSubjectSessionInfos) {
            List<String> allTableIds = availableSubjectSessionInfo.getSchemaBean().findAllTableIds();
            // Subjects that share tables produce repeated ids across separate requests; no
            // deduplication happens here.
            recordTableVisit(allTableIds);
        }
    }

    private static void recordTableVisit(List<String> allTableIds) {
        ResourceIdsRequestBean resourceIdsRequestBean = new ResourceIdsRequestBean();
        resourceIdsRequestBean.setIds(allTableIds);
        try {
            // Only FineEngineException is caught; any other exception from the service lookup or
            // the record call propagates to whoever fired the session event.
            FineTableService fineTableService = StableManager.getContext().getServiceBean(FineTableService.class);
            fineTableService.recordTableVisit(resourceIdsRequestBean);
        } catch (FineEngineException e) {
            FineLoggerFactory.getLogger().error("record table visit error", e);
        }
    }
}
