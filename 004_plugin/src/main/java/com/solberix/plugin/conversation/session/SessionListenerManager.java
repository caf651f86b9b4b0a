/*
 * Contract for a registry of conversation session listeners: add one, remove one, and read the
 * current list.
 */
package com.solberix.plugin.conversation.session;

import java.util.List;

public interface SessionListenerManager {

    void register(ConversationSubjectSession.SessionListener listener);

    void unregister(ConversationSubjectSession.SessionListener listener);

    List<ConversationSubjectSession.SessionListener> getListeners();

}
