package com.fr.web.struct.browser;

/**
 * Host stand-in: the BI platform's RequestClient, with only the members the plug-in calls.
 */
public class RequestClient {
}
