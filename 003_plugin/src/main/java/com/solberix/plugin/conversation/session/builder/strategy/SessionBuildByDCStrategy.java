/*
 * Opens a DC session inside the active-session check. It builds with the DC session builder,
 * passing null as the subject list. Every available subject info is recorded in session history.
 * Focus goes to the first available subject id.
 */
package com.solberix.plugin.conversation.session.builder.strategy;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.builder.FineConversationDCSessionBuilder;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public class SessionBuildByDCStrategy extends AbstractSessionBuildStrategy {

    @Override
    public ConversationChatSession buildSession(String subjectId, UserAuthority userAuthority, @Nullable String sessionId) {
        String newSessionId = StringUtils.isEmpty(sessionId) ? UUID.randomUUID().toString() : sessionId;
        return executeWithActiveSessionCheck(newSessionId, userAuthority, () -> {
            // 1. 打开主题session
            ConversationChatSession conversationSession = new FineConversationDCSessionBuilder(null, userAuthority, newSessionId).buildSession();
            conversationSession.getSessionContext().getAvailableSubjectSessionInfos().forEach(f -> conversationSession.getSessionHistory().addHistorySubjectInfo(f));
            // If no subject is available, get(0) throws. The active-session check then removes the
            // new session's registration and rethrows.
            conversationSession.switchFocusingSubject(conversationSession.getAvailableSubjectIds().get(0));
            return conversationSession;
        });
    }
}
