package com.fr.decision.webservice.v10.login;

/**
 * Host stand-in: the BI platform's TokenResource, with only the members the plug-in calls.
 */
public enum TokenResource {
    /**
     * The login token is read from the request's cookie.
     */
    COOKIE,
    /**
     * The login token is read from the Authorization header.
     */
    HEADER
}
