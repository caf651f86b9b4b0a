package com.solberix.common.api.vo.subject;

/**
 * Host stand-in: the BI platform's FineSubjectVO, with only the members the plug-in calls.
 */
public class FineSubjectVO {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
