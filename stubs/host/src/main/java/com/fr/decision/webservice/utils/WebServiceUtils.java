package com.fr.decision.webservice.utils;

/**
 * Host stand-in: the BI platform's WebServiceUtils, with only the members the plug-in calls.
 */
public class WebServiceUtils {
}
