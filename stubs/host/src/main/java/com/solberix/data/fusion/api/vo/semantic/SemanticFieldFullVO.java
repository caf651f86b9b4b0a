package com.solberix.data.fusion.api.vo.semantic;

/**
 * Host stand-in: the BI platform's SemanticFieldFullVO, with only the members the plug-in calls.
 */
public class SemanticFieldFullVO {
    private String id;
    private String name;


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
