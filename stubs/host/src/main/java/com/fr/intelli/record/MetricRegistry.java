package com.fr.intelli.record;

/**
 * Host stand-in: the BI platform's MetricRegistry, with only the members the plug-in calls.
 */
public class MetricRegistry {
}
