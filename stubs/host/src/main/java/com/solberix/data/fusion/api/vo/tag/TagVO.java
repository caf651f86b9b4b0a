package com.solberix.data.fusion.api.vo.tag;

/**
 * Host stand-in: the BI platform's TagVO, with only the members the plug-in calls.
 */
public class TagVO {
    private String name;


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
