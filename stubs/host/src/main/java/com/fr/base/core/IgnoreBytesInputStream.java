package com.fr.base.core;

/**
 * Host stand-in: the BI platform's IgnoreBytesInputStream, with only the members the plug-in calls.
 */
public class IgnoreBytesInputStream {
}
