package com.fr.plugin.trigger;

/**
 * Host stand-in: the BI platform's base of a plug-in's start-up trigger.
 */
public abstract class AbstractPluginConditionalTrigger {

    public abstract PluginTrigger onceProjectRunning();
}
