package com.fr.config.holder;

/**
 * Host stand-in: the BI platform's Conf, with only the members the plug-in calls.
 */
public class Conf<T> {
}
