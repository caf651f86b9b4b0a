package com.solberix.burger.api.response.configuration.table;

/**
 * Host stand-in: the BI platform's TableSaveResultBean, with only the members the plug-in calls.
 */
public class TableSaveResultBean {
    private String name;
    private boolean success;


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
