/*
 * Keeps the full list of AI connector addresses in a named list obtained from FineCollections,
 * plus a local list of the addresses that passed the last health check. It is an eager singleton;
 * in ops mode its constructor starts a single-thread check that runs at once and then every two
 * minutes. addAddress and removeAddress change only the full list, while getAddressList reads only
 * the healthy list. A new address therefore becomes visible to callers only after the next check
 * finds it alive.
 */
package com.solberix.plugin.conversation.connector.config;

import com.solberix.plugin.conversation.connector.AIConnector;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.copilot.helper.OpsCondition;
import com.fr.collections.FineCollections;
import com.fr.collections.api.FineList;
import com.fr.log.FineLoggerFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class FineOpsConnectorConfig implements OpsConnectorConfig {
    /**
     * Created when the class initializes, so the ops check and scheduling happen once per class
     * initialization.
     */
    private static final FineOpsConnectorConfig INSTANCE = new FineOpsConnectorConfig();
    /**
     * Key under which the full address list is fetched from FineCollections.
     */
    public static final String AI_CONVERSATION_ADDRESS = "aiConversationChatAddress";

    //全量服务列表
    private final FineList<String> addressList;
    //可用的服务列表
    private final List<String> healthyAddressList;
    private final ScheduledExecutorService scheduler;
    private final AIConnector aiConnector;

    public static FineOpsConnectorConfig getInstance() {
        return INSTANCE;
    }

    private FineOpsConnectorConfig() {
        this.addressList = FineCollections.getInstance().getClient().getList(AI_CONVERSATION_ADDRESS);
        // Copy-on-write because the scheduler thread writes this list while callers copy it.
        this.healthyAddressList = new CopyOnWriteArrayList<>();
        this.scheduler = Executors.newScheduledThreadPool(1);
        this.aiConnector = ConversationContext.getBean(AIConnector.class);
        // Outside ops mode no check is scheduled, so the healthy list stays empty and
        // getAddressList returns an empty list.
        if (new OpsCondition().matches()) {
            // Fixed-rate task with no initial delay; under ScheduledExecutorService rules, an
            // exception escaping one run, e.g. from alive, cancels all later runs.
            scheduler.scheduleAtFixedRate(() -> {
                FineLoggerFactory.getLogger().info("Start check AI connector alive");
                // The set collapses duplicate addresses so each one is probed once per run.
                Set<String> addressSet = new HashSet<>(addressList);
                // Removes healthy entries no longer in the full list, even before any probe in
                // this run.
                healthyAddressList.retainAll(addressSet);
                for (String addr : addressSet) {
                    boolean alive = aiConnector.alive(addr);
                    if (alive) {
                        // The contains check keeps each address at most once in the healthy list.
                        if (!healthyAddressList.contains(addr)) {
                            healthyAddressList.add(addr);
                        }
                    } else {
                        FineLoggerFactory.getLogger().error("AI Connector Service of {} is not available", addr);
                        healthyAddressList.remove(addr);
                    }
                }
            }, 0, 2, TimeUnit.MINUTES);
        }
    }

    @Override
    public void addAddress(String address) {
        this.addressList.add(address);
    }

    @Override
    public void removeAddress(String address) {
        this.addressList.remove(address);
    }

    @Override
    public List<String> getAddressList() {
        // Returns a copy so callers can index into it while the checker keeps changing the live
        // list.
        return new ArrayList<>(healthyAddressList);
    }

    @Override
    public void shutdownScheduler() {
        // A shut-down executor cannot be restarted, so health checks stay stopped for this
        // instance.
        scheduler.shutdown();
    }
}
