package com.solberix.config;

/**
 * Host stand-in: the BI platform's SystemConfigManager, with only the members the plug-in calls.
 * This host runs as a single node, so the spider engine cluster counts as closed.
 */
public class SystemConfigManager {

    private static final SystemConfig SYSTEM_CONFIG = new SystemConfig();

    public static SystemConfig getSystemConfig() {
        return SYSTEM_CONFIG;
    }

    /**
     * The system settings the plug-in reads.
     */
    public static class SystemConfig {

        public boolean getCloseSpiderCluster() {
            return true;
        }
    }
}
