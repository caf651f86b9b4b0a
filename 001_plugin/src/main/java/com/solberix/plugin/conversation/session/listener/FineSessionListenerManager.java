/*
 * Keeps one process-wide registry of session listeners, reached only through getListenerManager
 * because the constructor is private; listeners stay in registration order and the same one can be
 * added twice.
 */
package com.solberix.plugin.conversation.session.listener;

import java.util.ArrayList;
import java.util.List;

public class FineSessionListenerManager implements SessionListenerManager {
    private final List<SessionListener> listeners = new ArrayList<>();
    private FineSessionListenerManager() {
    }

    @Override
    public void register(SessionListener listener) {
        listeners.add(listener);
    }

    @Override
    public void unregister(SessionListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void removeAll(){
        listeners.clear();
    }

    @Override
    public List<SessionListener> getListeners() {
        // Hands out the backing list itself, so callers see later changes and their edits change
        // the registry.
        return listeners;
    }

    private final static SessionListenerManager LISTENER_MANAGER = new FineSessionListenerManager();

    public static SessionListenerManager getListenerManager() {
        return LISTENER_MANAGER;
    }
}
