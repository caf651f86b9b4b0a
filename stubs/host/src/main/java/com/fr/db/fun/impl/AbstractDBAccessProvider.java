package com.fr.db.fun.impl;

/**
 * Host stand-in: the BI platform's AbstractDBAccessProvider, with only the members the plug-in calls.
 */
public class AbstractDBAccessProvider {
}
