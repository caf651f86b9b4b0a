package com.fr.decision.webservice.v10.login;

/**
 * Host stand-in: the BI platform's TokenResource, with only the members the plug-in calls.
 */
public class TokenResource {
}
