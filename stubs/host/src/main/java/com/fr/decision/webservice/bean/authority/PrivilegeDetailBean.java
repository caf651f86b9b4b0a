package com.fr.decision.webservice.bean.authority;

/**
 * Host stand-in: the BI platform's PrivilegeDetailBean, with only the members the plug-in calls.
 */
public class PrivilegeDetailBean {
    public PrivilegeDetailBean() {
    }

    public PrivilegeDetailBean(int privilegeType, int privilegeValue) {
        this.privilegeType = privilegeType;
        this.privilegeValue = privilegeValue;
    }

    private int privilegeType;

    public int getPrivilegeType() {
        return privilegeType;
    }

    public void setPrivilegeType(int privilegeType) {
        this.privilegeType = privilegeType;
    }

    private int privilegeValue;

    public int getPrivilegeValue() {
        return privilegeValue;
    }

    public void setPrivilegeValue(int privilegeValue) {
        this.privilegeValue = privilegeValue;
    }
}
