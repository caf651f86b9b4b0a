/*
 * Builds and submits usage metrics through MetricRegistry as FocusPoint records. The dashboard
 * path looks up a chat session by id and sums field counts across its analysis tables. It copies
 * the session's table names, chart and dashboard beans, user input and action into a DTO,
 * serializes that DTO as the record body and stamps it with the user name and server IP. The front
 * path forwards a caller-supplied id, text and body unchanged.
 */
package com.solberix.plugin.assistant.general.service;

import com.solberix.plugin.assistant.general.bean.AnalysisTableInfoBean;
import com.solberix.plugin.assistant.general.dto.AIDashboardMetricDto;
import com.solberix.plugin.assistant.general.session.FineAssistantSession;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.session.AISessionNotExistException;
import com.solberix.plugin.conversation.service.AIGeneralMetricService;
import com.solberix.plugin.conversation.session.ConversationSessionManager;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.utils.IPFactory;
import com.fr.intelli.record.FocusPoint;
import com.fr.intelli.record.MetricRegistry;
import com.fr.intelli.record.Original;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

@AutoBind
public class FineAIGeneralMetricService implements AIGeneralMetricService {
    /**
     * Resolved once when the service is constructed, so the session manager must already be
     * registered in ConversationContext by then.
     */
    private final ConversationSessionManager subjectSessionManager = ConversationContext.getBean(ConversationSessionManager.class);

    @Override
    public void commitGeneralDashboardMetric(String chatSessionId, String userName) {
        AIDashboardMetricDto dto = new AIDashboardMetricDto();
        // A missing session throws AISessionNotExistException; a session that is not a
        // FineAssistantSession fails the cast with ClassCastException.
        FineAssistantSession conversationSession = (FineAssistantSession) subjectSessionManager.getSession(chatSessionId)
                .orElseThrow(() -> new AISessionNotExistException(chatSessionId));

        // An AtomicInteger is used as a mutable counter a lambda may update; for tables with 3 and
        // 5 fields the total is 8.
        AtomicInteger allFieldNum = new AtomicInteger();
        conversationSession.getAnalysisTableInfos().forEach(a -> allFieldNum.addAndGet(a.getFieldInfos().size()));
        dto.setTotalFieldCount(allFieldNum.get());
        dto.setTableNames(conversationSession.getAnalysisTableInfos().stream()
                .map(AnalysisTableInfoBean::getTableName)
                .collect(Collectors.toList()));
        dto.setChartAnalysisBean(conversationSession.getChartAnalysisBean());
        dto.setDashboardInfoBean(conversationSession.getDashboardInfoBean());
        // The timestamp is taken at submission time, not when the session's analysis happened.
        dto.setCurrentTime(System.currentTimeMillis());
        dto.setUserInput(conversationSession.getUserInput());
        dto.setUserAction(conversationSession.getUserAction());
        // The dashboard record always uses this fixed id and text with plugin origin, unlike the
        // front path.
        FocusPoint focusPoint = FocusPoint.create("BI-166124", "dashboard", Original.PLUGIN);
        String body = ConversationMapper.write(dto);
        focusPoint.setBody(body);
        focusPoint.setUsername(userName);
        // The IP recorded is the server's, not the end user's client address.
        focusPoint.setIp(IPFactory.INSTANCE.getServerIP());
        MetricRegistry.getMetric().submit(focusPoint);
    }

    /**
     * No validation or transformation is done here; id, text and body are used exactly as passed.
     */
    @Override
    public void commitGeneralFrontMetric(String metricId, String text, String body, String userName) {
        FocusPoint focusPoint = FocusPoint.create(metricId, text, Original.PLUGIN);
        focusPoint.setBody(body);
        focusPoint.setUsername(userName);
        focusPoint.setIp(IPFactory.INSTANCE.getServerIP());
        MetricRegistry.getMetric().submit(focusPoint);
    }

}
