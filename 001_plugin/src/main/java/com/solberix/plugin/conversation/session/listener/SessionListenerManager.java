/*
 * Contract for registering, removing, clearing and listing the listeners that receive session
 * lifecycle callbacks.
 */
package com.solberix.plugin.conversation.session.listener;

import java.util.List;

public interface SessionListenerManager {
    void register(SessionListener listener);
    void unregister(SessionListener listener);
    void removeAll();
    List<SessionListener> getListeners();
}
