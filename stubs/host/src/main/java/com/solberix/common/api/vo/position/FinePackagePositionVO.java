package com.solberix.common.api.vo.position;

/**
 * Host stand-in: the BI platform's FinePackagePositionVO, with only the members the plug-in calls.
 */
public class FinePackagePositionVO {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
