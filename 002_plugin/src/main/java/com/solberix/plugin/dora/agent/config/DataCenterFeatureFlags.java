/*
 * Holds a compile-time constant that keeps the scope feature switched off.
 */
package com.solberix.plugin.dora.agent.config;

public class DataCenterFeatureFlags {
    public static final boolean IS_SCOPE_FEATURE_ENABLED = false;

    private DataCenterFeatureFlags() {
    }
}
