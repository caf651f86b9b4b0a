package com.fr.web.struct;

import com.fr.web.struct.browser.RequestClient;
import com.fr.web.struct.category.ScriptPath;
import com.fr.web.struct.category.StylePath;

/**
 * Host stand-in: the BI platform's Component, with only the members the plug-in calls.
 */
public abstract class Component implements Atom {

    /**
     * The script this component adds to a page; the request-free form by default.
     */
    public ScriptPath script(RequestClient req) {
        return script();
    }

    /**
     * The style sheet this component adds to a page; the request-free form by default.
     */
    public StylePath style(RequestClient req) {
        return style();
    }

    public ScriptPath script() {
        return ScriptPath.EMPTY;
    }

    public StylePath style() {
        return StylePath.EMPTY;
    }

    /**
     * Components that must be loaded before this one.
     */
    public Atom[] refer() {
        return new Atom[0];
    }
}
