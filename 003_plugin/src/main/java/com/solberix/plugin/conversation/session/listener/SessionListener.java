/*
 * Declares open, subject-refresh and close callbacks for a chat session, each empty by default, so
 * an implementer overrides only the events it handles.
 */
package com.solberix.plugin.conversation.session.listener;

import com.solberix.plugin.ai.base.session.ChatSession;

public interface SessionListener {

    default void onOpened(ChatSession chatSession) {

    }

    default void onRefreshSubject(ChatSession chatSession) {

    }

    default void onClose(ChatSession chatSession) {

    }

}
