package com.solberix.common.api.bo.subject;

import java.util.Map;
import java.util.HashMap;
import com.solberix.common.api.structure.subject.SubjectPublishRecordInfo;
/**
 * Host stand-in: the BI platform's SubjectBO, with only the members the plug-in calls.
 */
public class SubjectBO {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    private Map<String, SubjectPublishRecordInfo> publishRecordInfos = new HashMap<>();

    /**
     * The subject's publish records, by publish record id.
     */
    public Map<String, SubjectPublishRecordInfo> getPublishRecordInfos() {
        return publishRecordInfos;
    }
}
