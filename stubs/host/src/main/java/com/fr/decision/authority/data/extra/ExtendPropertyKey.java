package com.fr.decision.authority.data.extra;

/**
 * Host stand-in: the BI platform's ExtendPropertyKey, with only the members the plug-in calls.
 */
public class ExtendPropertyKey {
}
