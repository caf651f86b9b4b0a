package com.fr.event;

/**
 * Host stand-in: the BI platform's Event, with only the members the plug-in calls.
 */
public interface Event<T> {
}
