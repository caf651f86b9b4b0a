package com.solberix.common.api.structure.subject;

import java.util.List;
/**
 * Host stand-in: the BI platform's SubjectPublishRecordInfo, with only the members the plug-in calls.
 */
public class SubjectPublishRecordInfo {
    private String subjectId;

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    private List<SubjectSubItemInfo> items;

    public List<SubjectSubItemInfo> getItems() {
        return items;
    }

    public void setItems(List<SubjectSubItemInfo> items) {
        this.items = items;
    }
}
