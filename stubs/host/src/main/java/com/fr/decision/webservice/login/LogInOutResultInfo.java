package com.fr.decision.webservice.login;

import javax.servlet.http.HttpServletRequest;

/**
 * Host stand-in: the BI platform's LogInOutResultInfo, with only the members the plug-in calls.
 */
public class LogInOutResultInfo {

    private final HttpServletRequest request;

    public LogInOutResultInfo(HttpServletRequest request) {
        this.request = request;
    }

    public HttpServletRequest getRequest() {
        return request;
    }
}
