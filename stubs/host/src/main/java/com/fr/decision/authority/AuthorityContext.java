package com.fr.decision.authority;

/**
 * Host stand-in: the BI platform's AuthorityContext, with only the members the plug-in calls.
 */
public class AuthorityContext {
}
