package com.solberix.common.api.vo.position;

/**
 * Host stand-in: the BI platform's FinePositionVO, with only the members the plug-in calls.
 */
public class FinePositionVO {
    private String id;
    private String showName;

    public String getId() {
        return id;
    }

    public String getShowName() {
        return showName;
    }

    public FinePositionVO setId(String id) {
        this.id = id;
        return this;
    }

    public FinePositionVO setShowName(String showName) {
        this.showName = showName;
        return this;
    }
}
