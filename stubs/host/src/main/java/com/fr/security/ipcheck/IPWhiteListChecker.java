package com.fr.security.ipcheck;

/**
 * Host stand-in: the BI platform's IPWhiteListChecker, with only the members the plug-in calls.
 */
public class IPWhiteListChecker {
}
