package com.fr.plugin.trigger;

/**
 * Host stand-in: the BI platform's PluginTrigger, with only the members the plug-in calls.
 */
public class PluginTrigger {
}
