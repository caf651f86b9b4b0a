/*
 * Contract for adding, removing, clearing and listing request listeners.
 */
package com.solberix.plugin.ai.base.im.wx.listener;

import java.util.List;

public interface WXAgentListenerManager {
    void register(WXRequestListener listener);

    void unregister(WXRequestListener listener);

    void removeAll();

    List<WXRequestListener> getListeners();
}
