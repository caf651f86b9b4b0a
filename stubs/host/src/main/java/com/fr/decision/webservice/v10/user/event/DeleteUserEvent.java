package com.fr.decision.webservice.v10.user.event;

import com.fr.decision.authority.data.User;
import com.fr.event.Event;


/**
 * Host stand-in: the BI platform's DeleteUserEvent, with only the members the plug-in calls.
 */
public enum DeleteUserEvent implements Event<User> {
    /**
     * Fired with the user after the user is deleted.
     */
    DELETE
}
