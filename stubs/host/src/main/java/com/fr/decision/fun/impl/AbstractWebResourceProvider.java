package com.fr.decision.fun.impl;

import com.fr.web.struct.Atom;

/**
 * Host stand-in: the BI platform's AbstractWebResourceProvider, with only the members the plug-in calls.
 */
public abstract class AbstractWebResourceProvider {

    /**
     * The host page component the clients are added to.
     */
    public abstract Atom attach();

    /**
     * The plug-in components loaded into that page.
     */
    public abstract Atom[] clients();
}
