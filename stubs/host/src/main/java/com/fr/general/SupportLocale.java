package com.fr.general;

/**
 * Host stand-in: the BI platform's SupportLocale, with only the members the plug-in calls.
 */
public class SupportLocale {
}
