package com.solberix.dashboard.api.bean.widget;

import java.util.List;
import java.util.Map;

/**
 * Host stand-in: the BI platform's RelationInfoResponseBean, with only the members the plug-in calls.
 */
public class RelationInfoResponseBean {
    private Map<Integer, String> codeMap;

    public Map<Integer, String> getCodeMap() {
        return codeMap;
    }

    public void setCodeMap(Map<Integer, String> codeMap) {
        this.codeMap = codeMap;
    }

    private Map<Integer, List<Integer>> relationMap;

    public Map<Integer, List<Integer>> getRelationMap() {
        return relationMap;
    }

    public void setRelationMap(Map<Integer, List<Integer>> relationMap) {
        this.relationMap = relationMap;
    }
}
