package com.fr.intelli.record;

/**
 * Host stand-in: the BI platform's Original, with only the members the plug-in calls.
 */
public enum Original {
    PLUGIN
}
