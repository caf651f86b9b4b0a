package com.fr.decision.authority.data;

import com.fr.stable.db.data.BaseDataRecord;

/**
 * Host stand-in: the BI platform's Authority, with only the members the plug-in calls.
 */
public class Authority extends BaseDataRecord {
    private String displayName;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    private String parentId;

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    private int expandType;

    public int getExpandType() {
        return expandType;
    }

    public void setExpandType(int expandType) {
        this.expandType = expandType;
    }

    /**
     * The extra record kept with the entry (e.g. the publish record of a BI entry).
     */
    private Object expandDataRecord;

    public void setExpandDataRecord(Object expandDataRecord) {
        this.expandDataRecord = expandDataRecord;
    }

    /**
     * The extra record when it is of the asked type, otherwise null.
     */
    public <T> T getExpandDataRecord(Class<T> type) {
        return type.isInstance(expandDataRecord) ? type.cast(expandDataRecord) : null;
    }
}
