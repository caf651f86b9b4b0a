/*
 * Process-wide singleton registry of session listeners: the constructor is private and
 * getListenerManager returns the one static instance. The list keeps insertion order and allows
 * duplicates; unregister removes only the first equal entry.
 */
package com.solberix.plugin.conversation.session;

import java.util.ArrayList;
import java.util.List;

public class FineSessionListenerManager implements SessionListenerManager {

    private final List<ConversationSubjectSession.SessionListener> listeners = new ArrayList<>();

    private FineSessionListenerManager() {

    }

    @Override
    public void register(ConversationSubjectSession.SessionListener listener) {
        listeners.add(listener);
    }

    @Override
    public void unregister(ConversationSubjectSession.SessionListener listener) {
        listeners.remove(listener);
    }

    @Override
    public List<ConversationSubjectSession.SessionListener> getListeners() {
        // Live list, not a copy.
        return listeners;
    }

    private static final SessionListenerManager LISTENER_MANAGER = new FineSessionListenerManager();

    public static SessionListenerManager getListenerManager() {
        return LISTENER_MANAGER;
    }

}
