package com.fr.security.ipcheck;

/**
 * Host stand-in: the BI platform's IPWhiteListChecker, with only the members the plug-in calls.
 */
public class IPWhiteListChecker {

    /**
     * Checks an outgoing address against the platform's IP white list. This stand-in has no white
     * list configured, so every address passes.
     */
    public static void checkUrl(String url) {
    }
}
