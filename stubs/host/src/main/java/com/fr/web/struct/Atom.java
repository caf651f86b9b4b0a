package com.fr.web.struct;

/**
 * Host stand-in: the BI platform's Atom, with only the members the plug-in calls.
 */
public interface Atom {
}
