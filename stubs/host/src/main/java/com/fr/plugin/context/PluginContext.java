package com.fr.plugin.context;

import java.io.InputStream;

/**
 * Host stand-in: the context of the running plug-in, as the host start read it from plugin.xml.
 */
public class PluginContext {

    private final String id;

    private final String version;

    public PluginContext(String id, String version) {
        this.id = id;
        this.version = version;
    }

    public String getID() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    /**
     * A resource of the plug-in's jar, by its path inside the jar; null when there is none.
     */
    public InputStream getResourceAsStream(String path) {
        String name = path.startsWith("/") ? path.substring(1) : path;
        return Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
    }
}
