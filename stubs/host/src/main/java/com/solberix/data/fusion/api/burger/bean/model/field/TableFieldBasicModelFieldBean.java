package com.solberix.data.fusion.api.burger.bean.model.field;

/**
 * Host stand-in: the BI platform's TableFieldBasicModelFieldBean, with only the members the plug-in calls.
 */
public class TableFieldBasicModelFieldBean extends BasicModelFieldBean {
    private String transferName;


    public String getTransferName() {
        return transferName;
    }

    public void setTransferName(String transferName) {
        this.transferName = transferName;
    }
}
