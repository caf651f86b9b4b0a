package com.solberix.burger.api.request.configuration.subject;

/**
 * Host stand-in: the BI platform's SubjectExitRequestBean, with only the members the plug-in calls.
 */
public class SubjectExitRequestBean {
    private String userId;
    private boolean forceClose;
    private String subjectEditSessionId;
    private String editKeyId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isForceClose() {
        return forceClose;
    }

    public void setForceClose(boolean forceClose) {
        this.forceClose = forceClose;
    }

    public String getSubjectEditSessionId() {
        return subjectEditSessionId;
    }

    public void setSubjectEditSessionId(String subjectEditSessionId) {
        this.subjectEditSessionId = subjectEditSessionId;
    }

    public String getEditKeyId() {
        return editKeyId;
    }

    public void setEditKeyId(String editKeyId) {
        this.editKeyId = editKeyId;
    }
}
