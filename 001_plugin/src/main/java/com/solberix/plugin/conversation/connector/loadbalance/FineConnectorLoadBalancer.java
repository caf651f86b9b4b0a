/*
 * Assigns AI connector nodes to chat sessions in ops mode, drawing candidates from the healthy
 * addresses of FineOpsConnectorConfig. registerSession must run before choose for a given session
 * id; it pins the session to a node picked by hash. The pin lasts until removeSession, even if
 * that node later leaves the healthy list. Calling choose with no session id returns a random
 * healthy node, and no pin is recorded.
 */
package com.solberix.plugin.conversation.connector.loadbalance;

import com.solberix.plugin.conversation.connector.config.FineOpsConnectorConfig;
import com.solberix.plugin.conversation.connector.config.OpsConnectorConfig;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.Conditional;
import com.solberix.plugin.conversation.context.OpsCondition;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

@AutoBind
@Conditional(OpsCondition.class)
public class FineConnectorLoadBalancer implements ConnectorLoadBalancer {

    private final OpsConnectorConfig connectorConfig;
    /**
     * Concurrent map because registration, lookup and removal can come from different request
     * threads.
     */
    private final Map<String, String> sessionToAddressMap;


    public FineConnectorLoadBalancer() {
        this.connectorConfig = FineOpsConnectorConfig.getInstance();
        this.sessionToAddressMap = new ConcurrentHashMap<>();
    }

    /**
     * 选择一个可用的AI连接器地址
     *
     * @return AI连接器地址
     */
    @Override
    public String choose(String chatSessionId) {
        // 如果没有传入chatSessionId，则随机选择一个服务器
        if (StringUtils.isEmpty(chatSessionId)) {
            List<String> addressList = connectorConfig.getAddressList();
            if (addressList.isEmpty()) {
                throw new IllegalStateException("Address list cannot be empty");
            }
            // Uniform pick over the healthy snapshot; repeated calls may return different nodes.
            int randomIndex = ThreadLocalRandom.current().nextInt(addressList.size());
            return addressList.get(randomIndex);
        }
        // 如果已经注册该sessionId，则返回已注册的地址
        if (sessionToAddressMap.containsKey(chatSessionId)) {
            return sessionToAddressMap.get(chatSessionId);
        }
        // 未先完成注册时抛出异常
        throw new RuntimeException("No available address for session: " + chatSessionId);
    }

    /**
     * 初始化会话并选择服务器
     */
    @Override
    public void registerSession(String chatSessionId) {
        // 基于 sessionId 的哈希选择服务器
        int hashCode = chatSessionId.hashCode();
        // Snapshot of healthy addresses; later changes to the health list do not move sessions
        // already registered.
        List<String> addressList = connectorConfig.getAddressList();
        if (addressList.isEmpty()) {
            throw new RuntimeException("No available ai node.");
        }
        // Example: hashCode -7 with 3 nodes gives -7 % 3 = -1, abs gives index 1. Taking abs after
        // the remainder keeps the index below size even for Integer.MIN_VALUE. Registering the
        // same id again overwrites its previous node.
        String address = addressList.get(Math.abs(hashCode % addressList.size()));

        // 存储会话与地址的映射
        sessionToAddressMap.put(chatSessionId, address);
        FineLoggerFactory.getLogger().info("[FineConnectorLoadBalancer]Registered session: {}, assigned address: {}", chatSessionId, address);
    }

    @Override
    public void removeSession(String chatSessionId) {
        // Null or empty ids only log a warning and return; no exception is thrown.
        if (chatSessionId == null || chatSessionId.isEmpty()) {
            FineLoggerFactory.getLogger().warn("Attempted to remove a session with null or empty sessionId.");
            return;
        }
        // Removing an id that was never registered changes nothing, but the info log is still
        // written.
        sessionToAddressMap.remove(chatSessionId);
        FineLoggerFactory.getLogger().info("[FineConnectorLoadBalancer]Removed session: {}", chatSessionId);
    }
}
