package com.fr.decision.inject.node;

import com.fr.decision.authority.data.User;
import com.fr.decision.inject.DecisionInjectExtraInfoBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Host stand-in: the BI platform's DecisionInjectNode, with only the members the plug-in calls:
 * one named group of values injected into a platform page. The user node is filled from the
 * page's extra info.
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

    /**
     * @return a new mutable map of this node's values for the page's extra info
     */
    public Map<String, Object> toValue(DecisionInjectExtraInfoBuilder extraInfo) {
        Map<String, Object> value = new LinkedHashMap<>(values);
        User user = extraInfo == null ? null : extraInfo.getUser();
        if ("user".equals(name) && user != null) {
            value.put("id", user.getId());
            value.put("userName", user.getUserName());
            value.put("realName", user.getRealName());
        }
        return value;
    }
}
