package com.fr.plugin.context;

/**
 * Host stand-in: the BI platform's access to the running plug-in's context. The host start sets it.
 */
public class PluginContexts {

    private static volatile PluginContext current = new PluginContext("", "");

    public static PluginContext currentContext() {
        return current;
    }

    public static void setCurrentContext(PluginContext context) {
        current = context;
    }
}
