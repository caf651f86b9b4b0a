package com.solberix.burger.api.request.configuration.subject;

import java.util.List;

/**
 * Host stand-in: the BI platform's SubjectIdsRequestBean, with only the members the plug-in calls.
 */
public class SubjectIdsRequestBean {
    private List<String> subjectIds;

    public List<String> getSubjectIds() {
        return subjectIds;
    }

    public void setSubjectIds(List<String> subjectIds) {
        this.subjectIds = subjectIds;
    }
}
