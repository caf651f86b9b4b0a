/*
 * Lifecycle hooks for a conversation session's opening, subject refresh and close; each defaults
 * to a no-op, so implementers override only the ones they need.
 */
package com.solberix.plugin.conversation.session.listener;

import com.solberix.plugin.conversation.session.ConversationSession;

public interface SessionListener {
    default void onOpened(ConversationSession session) {

    }

    default void refreshSubject(ConversationSession session) {

    }

    default void onClose(ConversationSession session) {
    }
}
