package com.solberix.common.api.bo.structure;

/**
 * Host stand-in: the BI platform's ModifyContext, with only the members the plug-in calls.
 */
public class ModifyContext {
    private String userId;
    private String userName;

    public String getUserId() {
        return userId;
    }

    public ModifyContext setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getUserName() {
        return userName;
    }

    public ModifyContext setUserName(String userName) {
        this.userName = userName;
        return this;
    }
}
