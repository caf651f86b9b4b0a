package com.fr.scheduler.tool;

/**
 * Host stand-in: the BI platform's FineScheduler, with only the members the plug-in calls.
 */
public class FineScheduler {
}
