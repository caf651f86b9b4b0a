package com.fr.scheduler.job;

/**
 * Host stand-in: the BI platform's FineScheduleJob, with only the members the plug-in calls.
 */
public class FineScheduleJob {
}
