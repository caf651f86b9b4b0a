/*
 * Contract for producing a text reply to a user's question.
 */
package com.solberix.plugin.conversation.responser;

public interface ConversationReplier {
    String reply(String question, String userName);
}
