/*
 * Contract for opening a chat session. Each strategy reads the first argument as a subject id,
 * query or tag id; sessionId may be null.
 */
package com.solberix.plugin.conversation.session.builder.strategy;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.session.ConversationChatSession;

import org.jetbrains.annotations.Nullable;

public interface SessionBuildStrategy {
    ConversationChatSession buildSession(String subjectId, UserAuthority userAuthority, @Nullable String sessionId);
}
