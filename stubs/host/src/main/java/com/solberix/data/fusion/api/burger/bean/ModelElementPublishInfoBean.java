package com.solberix.data.fusion.api.burger.bean;

import com.solberix.foundation.api.bean.publish.PublishStatus;

/**
 * Host stand-in: the BI platform's ModelElementPublishInfoBean, with only the members the plug-in calls.
 */
public class ModelElementPublishInfoBean {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    private PublishStatus publishStatus;

    public PublishStatus getPublishStatus() {
        return publishStatus;
    }

    public void setPublishStatus(PublishStatus publishStatus) {
        this.publishStatus = publishStatus;
    }

    private boolean hasAuth;

    public boolean isHasAuth() {
        return hasAuth;
    }

    public void setHasAuth(boolean hasAuth) {
        this.hasAuth = hasAuth;
    }
}
