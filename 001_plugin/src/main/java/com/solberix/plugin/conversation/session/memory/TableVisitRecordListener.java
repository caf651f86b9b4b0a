/*
 * On session open and subject refresh, reports the table ids of each available subject's schema to
 * the platform table service as visits; closing a session records nothing. Engine failures from
 * the service are logged rather than passed on.
 */
package com.solberix.plugin.conversation.session.memory;

import com.solberix.burger.api.request.configuration.ResourceIdsRequestBean;
import com.solberix.common.api.service.conf.FineTableService;
import com.solberix.common.exception.FineEngineException;
import com.solberix.plugin.conversation.session.ConversationSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.session.listener.SessionListener;
import com.solberix.service.StableManager;
import com.fr.log.FineLoggerFactory;

import java.util.List;

public class TableVisitRecordListener implements SessionListener {

    @Override
    public void onOpened(ConversationSession session) {
        recordSubjectTableVisit(session);
    }

    @Override
    public void refreshSubject(ConversationSession session) {
        recordSubjectTableVisit(session);
    }

    private static void recordSubjectTableVisit(ConversationSession session) {
        List<ConversationSubjectSessionInfo> availableSubjectSessionInfos = session.getAvailableSubjectSessionInfos();
        // One service call per subject, so a table shared by two subjects is sent twice; with no
        // subjects nothing is sent.
        for (ConversationSubjectSessionInfo availableSubjectSessionInfo : availableSubjectSessionInfos) {
            List<String> allTableIds = availableSubjectSessionInfo.getSchemaBean().findAllTableIds();
            recordTableVisit(allTableIds);
        }
    }

    private static void recordTableVisit(List<String> allTableIds) {
        ResourceIdsRequestBean resourceIdsRequestBean = new ResourceIdsRequestBean();
        resourceIdsRequestBean.setIds(allTableIds);
        try {
            // The service is looked up from the platform context on every call rather than held in
            // a field.
            FineTableService fineTableService = StableManager.getContext().getServiceBean(FineTableService.class);
            fineTableService.recordTableVisit(resourceIdsRequestBean);
        } catch (FineEngineException e) {
            FineLoggerFactory.getLogger().error("record table visit error", e);
        }
    }
}
