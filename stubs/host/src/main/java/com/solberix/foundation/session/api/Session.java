package com.solberix.foundation.session.api;

/**
 * Host stand-in: the BI platform's Session, with only the members the plug-in calls.
 */
public class Session {
    private final SessionKey key;
    private final SessionProperties properties;

    public Session(SessionKey key, SessionProperties properties) {
        this.key = key;
        this.properties = properties;
    }

    public SessionKey getKey() {
        return key;
    }

    public SessionProperties getProperties() {
        return properties;
    }
}
