package com.fr.invoke;

/**
 * Host stand-in: the BI platform's ClassFactory, with only the members the plug-in calls.
 */
public class ClassFactory {
}
