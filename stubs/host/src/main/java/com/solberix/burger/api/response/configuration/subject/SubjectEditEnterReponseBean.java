package com.solberix.burger.api.response.configuration.subject;

/**
 * Host stand-in: the BI platform's SubjectEditEnterReponseBean, with only the members the plug-in calls.
 */
public class SubjectEditEnterReponseBean {
    private String sessionId;
    private String editKey;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getEditKey() {
        return editKey;
    }

    public void setEditKey(String editKey) {
        this.editKey = editKey;
    }
}
