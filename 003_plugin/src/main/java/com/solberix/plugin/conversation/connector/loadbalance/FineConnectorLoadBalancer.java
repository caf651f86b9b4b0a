/*
 * Assigns chat sessions to connector nodes taken from FineOpsConnectorConfig, and is bound only
 * when ConnectorMultiNodeCondition holds. For a given session, registerSession must run before
 * choose: it hashes the session id into the current address list and records the result, which
 * choose then returns. A call to choose with an empty session id gets a random address instead.
 */
package com.solberix.plugin.conversation.connector.loadbalance;

import com.solberix.plugin.conversation.connector.config.FineOpsConnectorConfig;
import com.solberix.plugin.conversation.connector.config.OpsConnectorConfig;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.Conditional;
import com.solberix.plugin.conversation.context.ConnectorMultiNodeCondition;
import com.solberix.plugin.conversation.exception.ai.AINotAvailableNodesException;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

@AutoBind
@Conditional(ConnectorMultiNodeCondition.class)
public class FineConnectorLoadBalancer implements ConnectorLoadBalancer {
    private final OpsConnectorConfig connectorConfig;
    /**
     * Session-to-address bindings are held here. ConcurrentHashMap lets registration and lookup
     * run at the same time.
     */
    private final Map<String, String> sessionToAddressMap = new ConcurrentHashMap<>();

    public FineConnectorLoadBalancer() {
        this.connectorConfig = FineOpsConnectorConfig.getInstance();
    }

    @Override
    public String choose(String chatSessionId) {
        if (StringUtils.isEmpty(chatSessionId)) {
            List<String> addressList = connectorConfig.getAddressList();
            if (addressList.isEmpty()) {
                throw new IllegalStateException("Address list cannot be empty");
            }
            // With three addresses, the index is 0, 1 or 2, drawn at random.
            int randomIndex = ThreadLocalRandom.current().nextInt(addressList.size());
            return addressList.get(randomIndex);
        }
        if (sessionToAddressMap.containsKey(chatSessionId)) {
            return sessionToAddressMap.get(chatSessionId);
        } else {
            throw new RuntimeException("No available address for session: " + chatSessionId);
        }
    }

    @Override
    public void registerSession(String chatSessionId) {
        // Worked example: a hash of 7 with three addresses gives index 7 % 3 = 1. The list is the
        // healthy list whenever one exists, so the node depends on health at registration time,
        // and later health changes do not move the session.
        int hashCode = Math.abs(chatSessionId.hashCode());
        List<String> addressList = connectorConfig.getAddressList();
        if (addressList.isEmpty()) {
            throw new AINotAvailableNodesException();
        }
        String address = addressList.get(Math.abs(hashCode % addressList.size()));
        sessionToAddressMap.put(chatSessionId, address);
        FineLoggerFactory.getLogger().info("[FineConnectorLoadBalancer]Registered session: {}, assigned address: {}", chatSessionId, address);
    }

    @Override
    public void removeSession(String chatSessionId) {
    }
}
