package com.fr.config.holder.impl;

/**
 * Host stand-in: the BI platform's ObjectMapConf, with only the members the plug-in calls.
 */
public class ObjectMapConf<T> {
}
