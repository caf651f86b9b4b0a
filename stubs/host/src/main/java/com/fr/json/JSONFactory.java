package com.fr.json;

/**
 * Host stand-in: the BI platform's JSONFactory, with only the members the plug-in calls.
 */
public class JSONFactory {
}
