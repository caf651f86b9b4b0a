package com.solberix.foundation.session.api;

/**
 * Host stand-in: the BI platform's SessionProperties, with only the members the plug-in calls.
 */
public class SessionProperties {
}
