package com.solberix.foundation.session.api;

/**
 * Host stand-in: the BI platform's SessionKey, with only the members the plug-in calls.
 */
public class SessionKey {
    private final String type;
    private final String id;

    public SessionKey(String type, String id) {
        this.type = type;
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }
}
