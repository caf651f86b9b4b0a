package com.solberix.common.api.vo.item;

/**
 * Host stand-in: the BI platform's BaseItemVO, with only the members the plug-in calls.
 */
public class BaseItemVO {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
