/*
 * Keeps the connector node addresses and a health-filtered copy of them for the load balancer. The
 * addresses come from a FineCollections client list named AI_CONVERSATION_ADDRESS when
 * OpsCondition matches, and otherwise from the comma-separated string in ConnectorConfig. If the
 * multi-node path applies when the singleton is built, a one-thread scheduler probes each address
 * through AIConnector.alive every 30 seconds, starting immediately, and updates the healthy list.
 * getAddressList returns a copy of the healthy list, or all effective addresses while that list is
 * empty.
 */
package com.solberix.plugin.conversation.connector.config;

import com.solberix.cbb.utils.CollectionUtils;
import com.solberix.plugin.conversation.connector.AIConnector;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.context.OpsCondition;
import com.fr.collections.FineCollections;
import com.fr.collections.api.FineList;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class FineOpsConnectorConfig implements OpsConnectorConfig {

    /**
     * The instance is built eagerly at class load. The constructor checks only once whether to
     * start the health probe.
     */
    private static FineOpsConnectorConfig INSTANCE = new FineOpsConnectorConfig();

    public static FineOpsConnectorConfig getInstance() {
        if (INSTANCE == null) {
            FineLoggerFactory.getLogger().error("CRITICAL: FineOpsConnectorConfig.INSTANCE is null!");
            synchronized (FineOpsConnectorConfig.class) {
                if (INSTANCE == null) {
                    INSTANCE = new FineOpsConnectorConfig();
                }
            }
        }
        return INSTANCE;
    }


    public static final String AI_CONVERSATION_ADDRESS = "aiConversationChatAddress";

    private final FineList<String> addressList;
    /**
     * A CopyOnWriteArrayList lets the probe thread change this list while callers copy it without
     * locking.
     */
    private final List<String> healthyAddressList;
    private final ScheduledExecutorService scheduler;
    private final AIConnector aiConnector;

    private FineOpsConnectorConfig() {
        this.addressList = FineCollections.getInstance().getClient().getList(AI_CONVERSATION_ADDRESS);
        this.healthyAddressList = new CopyOnWriteArrayList<>();
        this.scheduler = Executors.newScheduledThreadPool(1);
        this.aiConnector = ConversationContext.getBean(AIConnector.class);

        if (shouldUseMultiNodePath()) {
            scheduler.scheduleAtFixedRate(() -> {
                List<String> current = getEffectiveAddressList();
                FineLoggerFactory.getLogger().info("Start check AI connector alive: {}", current);
                // Addresses are put in a set first, so a repeated address is probed once and added
                // at most once.
                Set<String> addressSet = new HashSet<>(current);
                for (String addr : addressSet) {
                    if (aiConnector.alive(addr)) {
                        if (!healthyAddressList.contains(addr)) {
                            healthyAddressList.add(addr);
                        }
                    } else {
                        FineLoggerFactory.getLogger().error("AI Connector Service of {} is not available", addr);
                        healthyAddressList.remove(addr);
                    }
                }
                // This drops healthy entries whose address has left the effective list since the
                // last run.
                healthyAddressList.retainAll(addressSet);
            }, 0, 30, TimeUnit.SECONDS);
        }
    }

    public static boolean shouldUseMultiNodePath() {
        return new OpsCondition().matches() || !CollectionUtils.isEmpty(getConfiguredMultiNodeAddressList());
    }

    public static List<String> getConfiguredMultiNodeAddressList() {
        String addressString = ConnectorConfig.getInstance().getConnectorMultiNodeAddresses();
        return parseMultiNodeAddresses(addressString);
    }

    private static List<String> parseMultiNodeAddresses(String addressString) {
        if (StringUtils.isEmpty(addressString)) {
            return new ArrayList<>();
        }
        // For example, " a:1, ,b:2" yields [a:1, b:2]: each part is trimmed and blank parts are
        // dropped.
        return Arrays.stream(addressString.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
    }

    private List<String> getEffectiveAddressList() {
        // OpsCondition takes precedence. Addresses added through addAddress are seen only while it
        // matches, because the configured string is used otherwise.
        if (new OpsCondition().matches()) {
            return new ArrayList<>(addressList);
        }
        return getConfiguredMultiNodeAddressList();
    }

    @Override
    public void addAddress(String address) {
        addressList.add(address);
    }

    @Override
    public void removeAddress(String address) {
        addressList.remove(address);
    }

    @Override
    public List<String> getAddressList() {
        // A fresh list is returned on each call, so callers can index into it while the probe
        // changes the healthy list.
        return CollectionUtils.isEmpty(healthyAddressList) ? new ArrayList<>(getEffectiveAddressList()) : new ArrayList<>(healthyAddressList);
    }

    @Override
    public void shutdownScheduler() {
        scheduler.shutdown();
    }
}
