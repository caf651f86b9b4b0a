/*
 * Contract for producing a fully assembled conversation session.
 */
package com.solberix.plugin.conversation.session.builder;

import com.solberix.plugin.conversation.session.ConversationSession;

public interface ConversationSessionBuilder {
    ConversationSession buildSession();
}
