/*
 * Contract for producing one fully assembled ConversationChatSession per buildSession call.
 */
package com.solberix.plugin.conversation.session.builder;

import com.solberix.plugin.conversation.session.ConversationChatSession;

public interface ConversationSessionBuilder {

    ConversationChatSession buildSession();
}
