package com.fr.decision.webservice.exception.user;

/**
 * Host stand-in: the BI platform's UserNotExistException, with only the members the plug-in calls.
 */
public class UserNotExistException extends RuntimeException {
}
