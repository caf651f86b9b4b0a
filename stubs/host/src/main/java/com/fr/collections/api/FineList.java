package com.fr.collections.api;

/**
 * Host stand-in: the BI platform's FineList, with only the members the plug-in calls.
 */
public class FineList<T> {
}
