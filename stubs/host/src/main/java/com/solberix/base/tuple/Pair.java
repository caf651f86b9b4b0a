package com.solberix.base.tuple;

/**
 * Host stand-in: the BI platform's Pair, with only the members the plug-in calls.
 */
public class Pair<T, T1> {
}
