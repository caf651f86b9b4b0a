package com.fr.decision.webservice.v10.authority;

/**
 * Host stand-in: the BI platform's AuthorityService, with only the members the plug-in calls.
 */
public class AuthorityService {
}
