/*
 * Resolves a bot id from optional credentials: null credentials give null, otherwise the request's
 * per-channel lookup decides.
 */
package com.solberix.plugin.dora.im.controller.request;

public class ImCredentialResolver {

    private ImCredentialResolver() {
    }

    public static String resolveBotId(String channelType, ImChannelCredentialRequest credentials) {
        if (credentials == null) {
            return null;
        }
        return credentials.resolveBotIdByChannel(channelType);
    }
}
