package com.fr.event;

/**
 * Host stand-in: the BI platform's Listener, with only the members the plug-in calls.
 */
public class Listener<T> {
}
