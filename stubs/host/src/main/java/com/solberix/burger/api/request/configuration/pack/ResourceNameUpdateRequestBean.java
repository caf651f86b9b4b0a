package com.solberix.burger.api.request.configuration.pack;

/**
 * Host stand-in: the BI platform's ResourceNameUpdateRequestBean, with only the members the plug-in calls.
 */
public class ResourceNameUpdateRequestBean {
    private String newName;

    public String getNewName() {
        return newName;
    }

    public void setNewName(String newName) {
        this.newName = newName;
    }
    private int moduleType;

    public int getModuleType() {
        return moduleType;
    }

    public void setModuleType(int moduleType) {
        this.moduleType = moduleType;
    }
}
