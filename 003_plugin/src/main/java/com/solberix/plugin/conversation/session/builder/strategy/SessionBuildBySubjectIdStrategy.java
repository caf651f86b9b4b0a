/*
 * Opens a session for one subject inside the active-session check. It builds the session for a
 * one-element subject list, copies each available subject info into history, then focuses on that
 * subject.
 */
package com.solberix.plugin.conversation.session.builder.strategy;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.builder.FineConversationSubjectSessionBuilder;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.Collections;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public class SessionBuildBySubjectIdStrategy extends  AbstractSessionBuildStrategy {
    @Override
    public ConversationChatSession buildSession(String subjectId, UserAuthority userAuthority, @Nullable String sessionId) {
        // A null or empty sessionId gets a random UUID; any other value is kept, so callers can
        // reopen under a known id.
        String newSessionId = StringUtils.isEmpty(sessionId) ? UUID.randomUUID().toString() : sessionId;
        return executeWithActiveSessionCheck(newSessionId, userAuthority, () -> {
            FineConversationSubjectSessionBuilder subjectSessionBuilder = new FineConversationSubjectSessionBuilder(Collections.singletonList(subjectId), userAuthority, newSessionId);
            ConversationChatSession conversationSession = subjectSessionBuilder.buildSession();
            // History must be filled before switchFocusingSubject runs, as in the other
            // strategies.
            conversationSession.getSessionContext().getAvailableSubjectSessionInfos().forEach(f -> conversationSession.getSessionHistory().addHistorySubjectInfo(f));
            conversationSession.switchFocusingSubject(subjectId);
            return conversationSession;
        });
    }
}
