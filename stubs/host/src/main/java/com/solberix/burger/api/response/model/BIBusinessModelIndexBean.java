package com.solberix.burger.api.response.model;

/**
 * Host stand-in: the BI platform's BIBusinessModelIndexBean, with only the members the plug-in calls.
 */
public class BIBusinessModelIndexBean {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    private String transferName;

    public String getTransferName() {
        return transferName;
    }

    public void setTransferName(String transferName) {
        this.transferName = transferName;
    }
}
