package com.fr.decision.fun.impl;

import com.fr.web.struct.Atom;

/**
 * Host stand-in: the BI platform's AbstractSystemOptionProvider, with only the members the plug-in calls.
 */
public abstract class AbstractSystemOptionProvider {

    public abstract String id();

    public abstract String displayName();

    public abstract int sortIndex();

    /**
     * The component shown when the option is opened.
     */
    public abstract Atom attach();

    /**
     * The id of the option this one is nested under; null for a top-level option.
     */
    public String parentId() {
        return null;
    }

    /**
     * The option's path in the management menu; null when it has none.
     */
    public String fullPath() {
        return null;
    }
}
