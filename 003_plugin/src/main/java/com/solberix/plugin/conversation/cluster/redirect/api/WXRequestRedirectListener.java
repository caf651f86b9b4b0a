/*
 * Registers a WeCom stream id to this node when its stream starts and unregisters it on finish, so
 * callbacks for that stream are forwarded here.
 */
package com.solberix.plugin.conversation.cluster.redirect.api;

import com.solberix.plugin.ai.base.im.wx.listener.WXRequestListener;

public class WXRequestRedirectListener implements WXRequestListener {
    @Override
    public void onStart(String streamId) {
        FineWXRequestRedirector.getClusterRedirector().register(streamId);
    }

    @Override
    public void onFinish(String streamId) {
        FineWXRequestRedirector.getClusterRedirector().unregister(streamId);
    }
}
