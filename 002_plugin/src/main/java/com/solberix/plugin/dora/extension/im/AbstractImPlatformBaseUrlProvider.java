/*
 * Base IM platform URL provider whose five URL getters all return null and whose priority is 0, so
 * subclasses override only the addresses they replace. It reports the interface's current API
 * level and uses its own runtime class name as its mark.
 */
package com.solberix.plugin.dora.extension.im;

import com.fr.stable.fun.mark.API;

@API(level = ImPlatformBaseUrlProvider.CURRENT_LEVEL)
public abstract class AbstractImPlatformBaseUrlProvider implements ImPlatformBaseUrlProvider {

    public int currentAPILevel() {
        return ImPlatformBaseUrlProvider.CURRENT_LEVEL;
    }

    public String mark4Provider() {
        return this.getClass().getName();
    }

    @Override
    public String getFeishuBaseUrl() {
        return null;
    }

    @Override
    public String getDingtalkOpenApiBaseUrl() {
        return null;
    }

    @Override
    public String getDingtalkOapiBaseUrl() {
        return null;
    }

    @Override
    public String getWecomWebSocketBaseUrl() {
        return null;
    }

    @Override
    public String getWecomOpenApiBaseUrl() {
        return null;
    }

    @Override
    public int getPriority() {
        return 0;
    }
}
