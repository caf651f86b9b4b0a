package com.solberix.common.api.vo.table.field;

/**
 * Host stand-in: the BI platform's FieldVO, with only the members the plug-in calls.
 */
public class FieldVO {
    private String name;
    private int type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
