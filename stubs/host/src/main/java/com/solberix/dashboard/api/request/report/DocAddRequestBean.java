package com.solberix.dashboard.api.request.report;

import com.solberix.dashboard.api.bean.doc.DocBean;

/**
 * Host stand-in: the BI platform's DocAddRequestBean, with only the members the plug-in calls.
 */
public class DocAddRequestBean {
    private DocBean doc;

    public DocBean getDoc() {
        return doc;
    }

    public void setDoc(DocBean doc) {
        this.doc = doc;
    }

    private String subjectId;

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }
}
