package com.fr.plugin.context;

/**
 * Host stand-in: the BI platform's PluginContexts, with only the members the plug-in calls.
 */
public class PluginContexts {
}
