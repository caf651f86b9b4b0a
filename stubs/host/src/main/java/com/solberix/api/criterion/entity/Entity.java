package com.solberix.api.criterion.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * Host stand-in: the BI platform's Entity, with only the members the plug-in calls.
 */
public class Entity {
    private final Map<String, Integer> fieldTypes = new HashMap<>();

    /**
     * The column type of the field; 0 when the entity has no such field.
     */
    public int getType(String fieldName) {
        return fieldTypes.getOrDefault(fieldName, 0);
    }

    private String tableName;

    /**
     * The table the entity reads.
     */
    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setType(String fieldName, int type) {
        fieldTypes.put(fieldName, type);
    }
}
