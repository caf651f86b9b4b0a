package com.solberix.common.api.bo.subject;

/**
 * Host stand-in: the BI platform's SubjectBO, with only the members the plug-in calls.
 */
public class SubjectBO {

    private String id;

    public String getId() {
        return id;
    }
}
