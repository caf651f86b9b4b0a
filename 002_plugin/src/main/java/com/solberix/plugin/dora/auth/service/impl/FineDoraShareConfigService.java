/*
 * Reads and writes the public-share flag by passing each call straight to the DoraShareConfig
 * singleton, keeping no state of its own in this service.
 */
package com.solberix.plugin.dora.auth.service.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.dora.auth.config.DoraShareConfig;
import com.solberix.plugin.dora.auth.service.DoraShareConfigService;

/**
 * Thin wrapper around {@link DoraShareConfig}.
 */
@AutoBind
public class FineDoraShareConfigService implements DoraShareConfigService {

    @Override
    public boolean isPublicShareEnabled() {
        return DoraShareConfig.getInstance().isPublicShareEnabled();
    }

    @Override
    public void setPublicShareEnabled(boolean enabled) {
        DoraShareConfig.getInstance().setPublicShareEnabled(enabled);
    }
}
