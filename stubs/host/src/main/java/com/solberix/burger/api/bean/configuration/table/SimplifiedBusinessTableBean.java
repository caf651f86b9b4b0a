package com.solberix.burger.api.bean.configuration.table;

/**
 * Host stand-in: the BI platform's SimplifiedBusinessTableBean, with only the members the plug-in calls.
 */
public class SimplifiedBusinessTableBean {
    private String transferName;

    public String getTransferName() {
        return transferName;
    }

    private String name;

    public String getName() {
        return name;
    }
    private String engineType;

    public String getEngineType() {
        return engineType;
    }

    public void setEngineType(String engineType) {
        this.engineType = engineType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTransferName(String transferName) {
        this.transferName = transferName;
    }
}
