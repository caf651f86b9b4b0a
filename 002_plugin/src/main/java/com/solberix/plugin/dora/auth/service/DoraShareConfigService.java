/*
 * Contract for reading and changing the public-share flag.
 */
package com.solberix.plugin.dora.auth.service;

public interface DoraShareConfigService {
    boolean isPublicShareEnabled();
    void setPublicShareEnabled(boolean enabled);
}
