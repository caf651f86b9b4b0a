package com.fr.concurrent;

/**
 * Host stand-in: the BI platform's NamedThreadFactory, with only the members the plug-in calls.
 */
public class NamedThreadFactory {
}
