package com.solberix.burger.api.request.configuration.publish;

/**
 * Host stand-in: the BI platform's ResourcePublishRequestBean, with only the members the plug-in calls.
 */
public class ResourcePublishRequestBean {

    private String publishTaskId;

    public String getPublishTaskId() {
        return publishTaskId;
    }

    public void setPublishTaskId(String publishTaskId) {
        this.publishTaskId = publishTaskId;
    }
}
