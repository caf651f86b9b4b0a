package com.fr.intelli.record;

/**
 * Host stand-in: the BI platform's FocusPoint, with only the members the plug-in calls.
 */
public class FocusPoint {
}
