package com.fr.decision.inject;

import com.fr.decision.inject.node.DecisionInjectNode;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/**
 * Host stand-in: the BI platform's DefaultDecisionInjectNodes, with only the members the plug-in
 * calls. The user node is filled from the page's extra info when the page is boxed.
 */
public class DefaultDecisionInjectNodes {

    public static DecisionInjectNode charsetInfo() {
        return new DecisionInjectNode("charset", Collections.singletonMap("charset", StandardCharsets.UTF_8.name()));
    }

    public static DecisionInjectNode systemInfo() {
        return new DecisionInjectNode("system", Collections.emptyMap());
    }

    public static DecisionInjectNode userInfo() {
        return new DecisionInjectNode("user", Collections.emptyMap());
    }

    public static DecisionInjectNode titleInfo() {
        return new DecisionInjectNode("title", Collections.emptyMap());
    }

    public static DecisionInjectNode websocketInfo() {
        return new DecisionInjectNode("websocket", Collections.emptyMap());
    }

    public static DecisionInjectNode customInfo(Map<String, Object> params) {
        return new DecisionInjectNode("custom", params);
    }
}
