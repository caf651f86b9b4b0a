package com.solberix.burger.api.response.configuration.table;

import java.util.HashMap;
import java.util.Map;

/**
 * Host stand-in: the BI platform's ResourcePositionBean, with only the members the plug-in calls.
 */
public class ResourcePositionBean {
    /**
     * Resource id to its position text.
     */
    private Map<String, String> positionMap = new HashMap<>();

    public Map<String, String> getPositionMap() {
        return positionMap;
    }
}
