/*
 * Process-wide registry of request listeners, reachable only through getListenerManager because
 * the constructor is private. It is backed by a plain ArrayList, and getListeners returns that
 * list itself.
 */
package com.solberix.plugin.ai.base.im.wx.listener;

import java.util.ArrayList;
import java.util.List;

public class FineWXAgentListenerManager implements WXAgentListenerManager{

    private final List<WXRequestListener> listeners = new ArrayList<>();

    private FineWXAgentListenerManager() {
    }

    @Override
    public void register(WXRequestListener listener) {
        // Duplicates are allowed; a listener registered twice is notified twice.
        listeners.add(listener);
    }

    @Override
    public void unregister(WXRequestListener listener) {
        // Removes only the first equal entry, as ArrayList.remove(Object) does.
        listeners.remove(listener);
    }

    @Override
    public void removeAll() {
        listeners.clear();
    }

    @Override
    public List<WXRequestListener> getListeners() {
        return listeners;
    }


    /**
     * Created once, when the class is initialized.
     */
    private static final WXAgentListenerManager LISTENER_MANAGER = new FineWXAgentListenerManager();

    public static WXAgentListenerManager getListenerManager() {
        return LISTENER_MANAGER;
    }


}
