package com.fr.decision.webservice.exception.login;

/**
 * Host stand-in: the BI platform's UserLoginException, with only the members the plug-in calls.
 */
public class UserLoginException extends RuntimeException {
}
