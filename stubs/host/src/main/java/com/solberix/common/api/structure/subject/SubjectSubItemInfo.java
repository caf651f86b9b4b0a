package com.solberix.common.api.structure.subject;

/**
 * Host stand-in: the BI platform's SubjectSubItemInfo, with only the members the plug-in calls.
 */
public class SubjectSubItemInfo {
    private String itemId;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    private int itemType;

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }
}
