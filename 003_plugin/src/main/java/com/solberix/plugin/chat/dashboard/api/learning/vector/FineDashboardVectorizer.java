/*
 * Implements the dashboard vectorizer by passing the whole metadata list straight to the chat
 * dashboard connector and returning the connector's result unchanged, so batching and vector
 * format are decided there.
 */
package com.solberix.plugin.chat.dashboard.api.learning.vector;

import com.solberix.plugin.chat.dashboard.api.learning.DashboardVectorizer;
import com.solberix.plugin.chat.dashboard.connector.ChatDashboardConnector;
import com.solberix.plugin.chat.dashboard.meta.SubjectResourceMetaInfo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;

import java.util.List;

@AutoBind
public class FineDashboardVectorizer implements DashboardVectorizer {

    private final ChatDashboardConnector chatDashboardConnector;

    /**
     * The connector is looked up from ConversationContext once, when this object is created, so
     * that bean must already be present at that point.
     */
    public FineDashboardVectorizer() {
        this.chatDashboardConnector = ConversationContext.getBean(ChatDashboardConnector.class);
    }

    @Override
    public List<DashboardVectorResult> vectorize(List<SubjectResourceMetaInfo> subjectResourceMetaInfoList) {
        return chatDashboardConnector.vectorize(subjectResourceMetaInfoList);
    }
}
