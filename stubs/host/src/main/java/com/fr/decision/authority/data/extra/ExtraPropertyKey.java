package com.fr.decision.authority.data.extra;

/**
 * Host stand-in: the BI platform's ExtraPropertyKey, with only the members the plug-in calls.
 */
public class ExtraPropertyKey {
}
