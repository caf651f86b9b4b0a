package com.fr.scheduler.job;

/**
 * Host stand-in: the BI platform's FineScheduleJobShell, with only the members the plug-in calls.
 */
public class FineScheduleJobShell {
}
