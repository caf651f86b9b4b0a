package com.fr.stable.fun.mark;

/**
 * Host stand-in: the BI platform's Mutable, with only the members the plug-in calls.
 */
public interface Mutable {
}
