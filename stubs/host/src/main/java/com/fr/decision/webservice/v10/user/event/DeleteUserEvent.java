package com.fr.decision.webservice.v10.user.event;

/**
 * Host stand-in: the BI platform's DeleteUserEvent, with only the members the plug-in calls.
 */
public class DeleteUserEvent {
}
