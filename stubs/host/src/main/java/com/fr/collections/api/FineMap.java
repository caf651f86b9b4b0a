package com.fr.collections.api;

/**
 * Host stand-in: the BI platform's FineMap, with only the members the plug-in calls.
 */
public class FineMap<T, T1> {
}
