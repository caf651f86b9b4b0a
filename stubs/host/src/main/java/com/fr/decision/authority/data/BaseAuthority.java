package com.fr.decision.authority.data;

/**
 * Host stand-in: the BI platform's BaseAuthority, with only the members the plug-in calls.
 */
public class BaseAuthority {
}
