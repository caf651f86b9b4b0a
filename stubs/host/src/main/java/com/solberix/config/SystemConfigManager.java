package com.solberix.config;

/**
 * Host stand-in: the BI platform's SystemConfigManager, with only the members the plug-in calls.
 */
public class SystemConfigManager {
}
