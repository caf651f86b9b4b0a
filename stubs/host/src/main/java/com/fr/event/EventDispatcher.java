package com.fr.event;

/**
 * Host stand-in: the BI platform's EventDispatcher, with only the members the plug-in calls.
 */
public class EventDispatcher {
}
