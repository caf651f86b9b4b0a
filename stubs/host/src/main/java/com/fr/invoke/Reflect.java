package com.fr.invoke;

/**
 * Host stand-in: the BI platform's Reflect, with only the members the plug-in calls.
 */
public class Reflect {
}
