/*
 * Opens a session for a single subject for API callers. It reuses the given session id, or a
 * random UUID when that id is null or empty. Unlike SessionBuildBySubjectIdStrategy, it does not
 * go through the active-session check and does not copy subject infos into session history. It
 * only builds the session and focuses it on the subject.
 */
package com.solberix.plugin.conversation.session.builder.strategy;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.builder.FineConversationSubjectSessionBuilder;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.Collections;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public class APISessionBuildBySubjectIdStrategy extends AbstractSessionBuildStrategy {
    @Override
    public ConversationChatSession buildSession(String subjectId, UserAuthority userAuthority, @Nullable String sessionId) {
        String newSessionId = StringUtils.isEmpty(sessionId) ? UUID.randomUUID().toString() : sessionId;
        FineConversationSubjectSessionBuilder subjectSessionBuilder = new FineConversationSubjectSessionBuilder(Collections.singletonList(subjectId), userAuthority, newSessionId);
        ConversationChatSession conversationSession = subjectSessionBuilder.buildSession();
        conversationSession.switchFocusingSubject(subjectId);
        return conversationSession;
    }
}
