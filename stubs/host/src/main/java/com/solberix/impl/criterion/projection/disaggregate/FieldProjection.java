package com.solberix.impl.criterion.projection.disaggregate;

/**
 * Host stand-in: the BI platform's FieldProjection, with only the members the plug-in calls.
 */
public class FieldProjection {
    private final String fieldName;
    private final int type;

    public FieldProjection(String fieldName, int type) {
        this.fieldName = fieldName;
        this.type = type;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getType() {
        return type;
    }
}
