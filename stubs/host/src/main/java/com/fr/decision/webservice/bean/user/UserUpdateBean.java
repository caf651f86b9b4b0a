package com.fr.decision.webservice.bean.user;

/**
 * Host stand-in: the BI platform's UserUpdateBean, with only the members the plug-in calls.
 */
public class UserUpdateBean {

    private String[] removeUserIds;

    public String[] getRemoveUserIds() {
        return removeUserIds;
    }

    public void setRemoveUserIds(String[] removeUserIds) {
        this.removeUserIds = removeUserIds;
    }
}
