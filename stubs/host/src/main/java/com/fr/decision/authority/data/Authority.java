package com.fr.decision.authority.data;

/**
 * Host stand-in: the BI platform's Authority, with only the members the plug-in calls.
 */
public class Authority {
}
