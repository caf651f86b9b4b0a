package com.fr.decision.webservice.v10.user;

/**
 * Host stand-in: the BI platform's UserService, with only the members the plug-in calls.
 */
public class UserService {
}
