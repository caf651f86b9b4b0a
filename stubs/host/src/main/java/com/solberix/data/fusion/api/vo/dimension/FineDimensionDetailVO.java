package com.solberix.data.fusion.api.vo.dimension;

/**
 * Host stand-in: the BI platform's FineDimensionDetailVO, with only the members the plug-in calls.
 */
public class FineDimensionDetailVO {
    private String description;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
