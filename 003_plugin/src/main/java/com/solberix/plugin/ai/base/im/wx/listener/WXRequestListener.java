/*
 * Callbacks per stream: onStart before a task, onFinish after it.
 */
package com.solberix.plugin.ai.base.im.wx.listener;

public interface WXRequestListener {
    void onStart(String streamId);

    void onFinish(String streamId);
}
