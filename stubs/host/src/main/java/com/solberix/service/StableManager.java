package com.solberix.service;

/**
 * Host stand-in: the BI platform's StableManager, with only the members the plug-in calls.
 */
public class StableManager {
}
