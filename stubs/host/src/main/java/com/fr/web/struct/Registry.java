package com.fr.web.struct;

/**
 * Host stand-in: the BI platform's Registry, with only the members the plug-in calls.
 */
public class Registry {
}
