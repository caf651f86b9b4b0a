package com.fr.platform.scaffold.configuration;

/**
 * Host stand-in: the BI platform's PlatformScaffoldConfiguration, with only the members the plug-in calls.
 */
public class PlatformScaffoldConfiguration {
}
