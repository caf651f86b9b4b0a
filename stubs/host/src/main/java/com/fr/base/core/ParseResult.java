package com.fr.base.core;

/**
 * Host stand-in: the BI platform's ParseResult, with only the members the plug-in calls.
 */
public class ParseResult {
}
