package com.fr.stable.fun.impl;

/**
 * Host stand-in: the BI platform's AbstractLocaleFinder, with only the members the plug-in calls.
 */
public class AbstractLocaleFinder {

    /**
     * The class path of the plug-in's texts bundle, without locale and extension; the platform
     * reads its texts from there.
     */
    public String find() {
        return null;
    }
}
