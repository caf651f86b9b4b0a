package com.fr.decision.fun.impl;

import com.fr.decision.webservice.login.LogInOutResultInfo;


/**
 * Host stand-in: the BI platform's AbstractLogInOutEventProvider, with only the members the plug-in calls.
 */
public abstract class AbstractLogInOutEventProvider {

    /**
     * The URL to send the user to after logging out; null keeps the platform's own.
     */
    public String logoutAction(LogInOutResultInfo result) {
        return null;
    }
}
