package com.solberix.common.api.structure.subject;

import java.util.List;
/**
 * Host stand-in: the BI platform's SubjectSubItemOrderInfo, with only the members the plug-in calls.
 */
public class SubjectSubItemOrderInfo {
    private List<SubjectSubItemInfo> subItems;

    public List<SubjectSubItemInfo> getSubItems() {
        return subItems;
    }

    public void setSubItems(List<SubjectSubItemInfo> subItems) {
        this.subItems = subItems;
    }
}
