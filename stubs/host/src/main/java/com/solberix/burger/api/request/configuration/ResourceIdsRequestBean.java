package com.solberix.burger.api.request.configuration;

import java.util.List;

/**
 * Host stand-in: the BI platform's ResourceIdsRequestBean, with only the members the plug-in calls.
 */
public class ResourceIdsRequestBean {
    private List<String> ids;

    public List<String> getIds() {
        return ids;
    }

    public void setIds(List<String> ids) {
        this.ids = ids;
    }
}
