package com.solberix.context.engine.impl;

import com.solberix.context.engine.EngineContext;

/**
 * Host stand-in: the BI platform's SessionIDContext, with only the members the plug-in calls.
 */
public class SessionIDContext extends EngineContext {
    private final String sessionId;

    public SessionIDContext(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
