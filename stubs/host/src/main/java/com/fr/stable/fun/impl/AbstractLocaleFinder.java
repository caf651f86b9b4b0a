package com.fr.stable.fun.impl;

/**
 * Host stand-in: the BI platform's AbstractLocaleFinder, with only the members the plug-in calls.
 */
public class AbstractLocaleFinder {
}
