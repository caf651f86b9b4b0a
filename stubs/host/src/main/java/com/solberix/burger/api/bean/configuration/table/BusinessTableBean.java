package com.solberix.burger.api.bean.configuration.table;

/**
 * Host stand-in: the BI platform's BusinessTableBean, with only the members the plug-in calls.
 */
public class BusinessTableBean {
    private String transferName;

    public String getTransferName() {
        return transferName;
    }

    public void setTransferName(String transferName) {
        this.transferName = transferName;
    }
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
