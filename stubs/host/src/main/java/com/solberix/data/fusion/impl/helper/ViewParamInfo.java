package com.solberix.data.fusion.impl.helper;

import java.util.HashMap;
import java.util.Map;

/**
 * Host stand-in: the BI platform's ViewParamInfo, with only the members the plug-in calls.
 */
public class ViewParamInfo {
    private Map<String, String> toParams = new HashMap<>();
    private Map<String, String> toBrackets = new HashMap<>();

    public ViewParamInfo() {
    }

    public ViewParamInfo(Map<String, String> toParams, Map<String, String> toBrackets) {
        this.toParams = toParams;
        this.toBrackets = toBrackets;
    }

    public Map<String, String> getToParams() {
        return toParams;
    }

    public Map<String, String> getToBrackets() {
        return toBrackets;
    }
}
