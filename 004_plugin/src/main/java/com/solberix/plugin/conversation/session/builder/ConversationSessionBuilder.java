/*
 * Contract for objects that assemble a ready ConversationSubjectSession on request.
 */
package com.solberix.plugin.conversation.session.builder;

import com.solberix.plugin.conversation.session.ConversationSubjectSession;

public interface ConversationSessionBuilder {
    ConversationSubjectSession buildSession();
}
