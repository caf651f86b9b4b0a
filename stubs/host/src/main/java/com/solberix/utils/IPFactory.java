package com.solberix.utils;

/**
 * Host stand-in: the BI platform's IPFactory, with only the members the plug-in calls.
 */
public class IPFactory {
}
