package com.fr.decision.web.util;

/**
 * Host stand-in: the BI platform's JavaScriptWriter, with only the members the plug-in calls.
 */
public class JavaScriptWriter {
}
