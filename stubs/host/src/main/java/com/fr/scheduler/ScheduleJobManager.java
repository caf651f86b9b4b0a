package com.fr.scheduler;

/**
 * Host stand-in: the BI platform's ScheduleJobManager, with only the members the plug-in calls.
 */
public class ScheduleJobManager {
}
