package com.solberix.config;

/**
 * Host stand-in: the BI platform's SystemOptimizationConfig, with only the members the plug-in calls.
 */
public class SystemOptimizationConfig {
}
