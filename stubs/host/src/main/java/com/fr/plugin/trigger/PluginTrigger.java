package com.fr.plugin.trigger;

/**
 * Host stand-in: the BI platform's plug-in trigger: once runs when the project runs, close when the
 * plug-in stops.
 */
public interface PluginTrigger {

    void once();

    void close();
}
