package com.fr.concurrent;

/**
 * Host stand-in: the BI platform's FineExecutors, with only the members the plug-in calls.
 */
public class FineExecutors {
}
