package com.fr.transaction;

/**
 * Host stand-in: the BI platform's Configurations, with only the members the plug-in calls.
 */
public class Configurations {
}
