/*
 * Static helpers that build conversation chat sessions. Each created session is already opened by
 * its constructor, so listeners are notified before the factory returns.
 */
package com.solberix.plugin.conversation.session;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.session.ConversationSessionUserProfileBean;
import com.solberix.plugin.conversation.bean.session.config.analysis.AnalysisPlanTriggersBean;
import com.solberix.plugin.conversation.session.listener.SessionListener;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ConversationChatSessionFactory {
    /**
     * Passes every argument straight to the constructor. Only the session id, user authority and
     * listener list are marked not-null.
     */
    public static ConversationChatSession createConversationChatSession(
            @NotNull String sessionId,
            @NotNull UserAuthority userAuthority,
            @NotNull List<SessionListener> sessionListeners,
            List<AnalysisPlanTriggersBean> analysisPlanTriggersBeanList,
            ConversationSessionUserProfileBean conversationSessionUserProfileBean,
            List<ConversationSubjectSessionInfo> availableSubjectInfos,
            boolean enablePredict,
            boolean isPreload,
            long residentMemorySize
    ) {
        return new ConversationChatSession(
                sessionId,
                userAuthority,
                sessionListeners,
                analysisPlanTriggersBeanList,
                conversationSessionUserProfileBean,
                availableSubjectInfos,
                enablePredict,
                isPreload,
                residentMemorySize
        );
    }

    /**
     * Builds a session from just the required identity and listeners, leaving profile, triggers
     * and available subjects unset.
     */
    public static ConversationChatSession createSimpleConversationChatSession(
            @NotNull String sessionId,
            @NotNull UserAuthority userAuthority,
            @NotNull List<SessionListener> sessionListeners
    ) {
        // Null triggers, profile and subject list, both flags false and zero resident memory.
        // Calls that read these settings must cope with null values on such sessions.
        return ConversationChatSessionFactory.createConversationChatSession(
                sessionId,
                userAuthority,
                sessionListeners,
                null,
                null,
                null,
                false,
                false,
                0L
        );
    }
}
