/*
 * Matches when OpsCondition matches, or else when the connector's multi-node address setting lists
 * at least one non-blank entry.
 */
package com.solberix.plugin.conversation.context;

import com.solberix.plugin.conversation.connector.config.ConnectorConfig;
import com.solberix.utils.CollectionUtils;
import com.fr.stable.StringUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * @funcName：ConnectorMultiNodeCondition
 * @description: 是否是多节点同步的情况
 */
public class ConnectorMultiNodeCondition implements Condition {
    @Override
    public boolean matches() {
        // The check short-circuits, so the connector setting is not read when OpsCondition already
        // matches.
        if (new OpsCondition().matches()) return true;
        List<String> addresses = parseMultiNodeAddresses(ConnectorConfig.getInstance().getConnectorMultiNodeAddresses());
        return CollectionUtils.isNotEmpty(addresses);
    }

    private static List<String> parseMultiNodeAddresses(String addressString) {
        // Splits on commas, trims each part and drops blanks: " a, ,b " gives ["a", "b"], while
        // "," gives an empty list and so no match.
        return StringUtils.isEmpty(addressString) ? Collections.emptyList() :
                Arrays.stream(addressString.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }
}
