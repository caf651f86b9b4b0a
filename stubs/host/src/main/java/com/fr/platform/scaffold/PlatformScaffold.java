package com.fr.platform.scaffold;

/**
 * Host stand-in: the BI platform's PlatformScaffold, with only the members the plug-in calls.
 */
public class PlatformScaffold {
}
