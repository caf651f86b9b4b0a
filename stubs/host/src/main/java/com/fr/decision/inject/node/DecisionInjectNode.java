package com.fr.decision.inject.node;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Host stand-in: the BI platform's DecisionInjectNode, with only the members the plug-in calls:
 * one named group of values injected into a platform page.
 */
public class DecisionInjectNode {

    private final String name;
    private final Map<String, Object> values;

    public DecisionInjectNode(String name, Map<String, Object> values) {
        this.name = name;
        this.values = values == null ? new LinkedHashMap<>() : new LinkedHashMap<>(values);
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getValues() {
        return values;
    }
}
