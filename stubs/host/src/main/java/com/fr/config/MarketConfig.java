package com.fr.config;

/**
 * Host stand-in: the BI platform's MarketConfig, with only the members the plug-in calls.
 */
public class MarketConfig {
}
