package com.fr.config.holder.impl;

/**
 * Host stand-in: the BI platform's MapConf, with only the members the plug-in calls.
 */
public class MapConf<T> {
}
