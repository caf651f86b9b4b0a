package com.solberix.data.fusion.api.vo.index;

/**
 * Host stand-in: the BI platform's FineIndexVO, with only the members the plug-in calls.
 */
public class FineIndexVO {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    private String description;

    public String getDescription() {
        return description;
    }
}
