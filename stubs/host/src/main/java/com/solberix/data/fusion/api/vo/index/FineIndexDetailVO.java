package com.solberix.data.fusion.api.vo.index;

/**
 * Host stand-in: the BI platform's FineIndexDetailVO, with only the members the plug-in calls.
 */
public class FineIndexDetailVO {
    private String description;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
