package com.solberix.dashboard.api.widget.helper.manager.executors.utils;

import java.util.Comparator;
import java.util.Set;

/**
 * Host stand-in: the BI platform's GroupIdParseHelper, with only the members the plug-in calls.
 */
public class GroupIdParseHelper {

    private final Set<String> fieldIds;

    public GroupIdParseHelper(Set<String> fieldIds) {
        this.fieldIds = fieldIds;
    }

    /**
     * The field an id stands for: the id itself when it is a known field, else the longest known
     * field that the id extends with "_" and a suffix (a grouping of that field, such as
     * "f1_3"), else the id unchanged.
     */
    public String getFieldId(String id) {
        if (id == null || fieldIds.contains(id)) {
            return id;
        }
        return fieldIds.stream()
                .filter(fieldId -> id.startsWith(fieldId + "_"))
                .max(Comparator.comparingInt(String::length))
                .orElse(id);
    }
}
