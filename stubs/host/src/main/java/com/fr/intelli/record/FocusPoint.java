package com.fr.intelli.record;

/**
 * Host stand-in: the BI platform's FocusPoint, with only the members the plug-in calls.
 */
public class FocusPoint {
    private String body;

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    private String username;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
    private String id;
    private String text;
    private Original original;
    private String ip;

    /**
     * A usage record with the given point id and text, from the given origin.
     */
    public static FocusPoint create(String id, String text, Original original) {
        FocusPoint point = new FocusPoint();
        point.id = id;
        point.text = text;
        point.original = original;
        return point;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public Original getOriginal() {
        return original;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
