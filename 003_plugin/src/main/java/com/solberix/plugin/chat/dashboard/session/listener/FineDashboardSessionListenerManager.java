/*
 * Process-wide singleton that keeps dashboard session listeners in one ArrayList, reached only
 * through getListenerManager. Registering appends without a duplicate check, and unregistering
 * removes the first equal entry.
 */
package com.solberix.plugin.chat.dashboard.session.listener;

import com.solberix.plugin.conversation.session.listener.SessionListener;
import com.solberix.plugin.conversation.session.listener.SessionListenerManager;

import java.util.ArrayList;
import java.util.List;

public class FineDashboardSessionListenerManager implements SessionListenerManager {
    private final List<SessionListener> listeners = new ArrayList<>();

    private FineDashboardSessionListenerManager() {

    }

    @Override
    public void register(SessionListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public void unregister(SessionListener listener) {
        this.listeners.remove(listener);
    }

    @Override
    public void removeAll() {
        this.listeners.clear();
    }

    @Override
    public List<SessionListener> getListeners() {
        // Hands out the backing list itself, so callers see later registrations and their changes
        // alter this manager's list.
        return this.listeners;
    }

    private static final FineDashboardSessionListenerManager LISTENER_MANAGER = new FineDashboardSessionListenerManager();
    public static SessionListenerManager getListenerManager() {
        return LISTENER_MANAGER;
    }
}
