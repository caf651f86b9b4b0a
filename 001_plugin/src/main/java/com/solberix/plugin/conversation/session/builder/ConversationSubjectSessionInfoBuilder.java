/*
 * Contract for assembling one subject's info inside a session.
 */
package com.solberix.plugin.conversation.session.builder;

import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;

public interface ConversationSubjectSessionInfoBuilder {
    ConversationSubjectSessionInfo build();
}
