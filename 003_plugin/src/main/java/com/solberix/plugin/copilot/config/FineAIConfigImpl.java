/*
 * Resolves the FineAI service URL for a locale, either from a single cloud host/port setting or
 * from a pool of node addresses. The pool path applies when the ops condition matches or
 * multi-node addresses are configured. The constructor starts a one-thread scheduler only if the
 * pool path applies at that moment. That scheduler probes the pool every 30 seconds to keep a
 * healthy subset, which URL selection prefers over the whole pool.
 */
package com.solberix.plugin.copilot.config;

import com.solberix.plugin.conversation.i18n.impl.ConversationLocaleMarkCenter;
import com.solberix.plugin.conversation.i18n.impl.FineAIAddressBaseUrlMark;
import com.solberix.plugin.conversation.i18n.impl.FineAIOpsBaseUrlMark;
import com.solberix.plugin.copilot.CopilotConfig;
import com.solberix.plugin.copilot.CopilotService;
import com.solberix.plugin.copilot.DefaultAIAddressProvider;
import com.solberix.plugin.copilot.bean.AICloudUrlBean;
import com.solberix.plugin.copilot.exception.FineAIOpsAddressNotFoundException;
import com.solberix.plugin.copilot.helper.OpsCondition;
import com.solberix.utils.CollectionUtils;
import com.fr.collections.FineCollections;
import com.fr.collections.api.FineList;
import com.fr.i18n.LanguageConfig;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class FineAIConfigImpl implements FineAIConfig {
    /**
     * Static fields initialize in textual order, so this is set before INSTANCE runs the
     * constructor. It is returned whenever the cloud bean has an empty host and a negative port.
     */
    private static final String DEFAULT_URL = DefaultAIAddressProvider.getDefaultFineAIAddress();
    private final OpsCondition opsCondition = new OpsCondition();
    /**
     * The pool used under the ops condition, fetched by name from the FineCollections client. The
     * add and remove methods write here.
     */
    private final FineList<String> addressList = FineCollections.getInstance().getClient().getList("fineAIConversationChatAddress");
    /**
     * Copy-on-write because the scheduler thread mutates it while request threads copy it in
     * getAvailableAddress.
     */
    private final List<String> healthyAddressList = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService scheduler;

    /**
     * Re-evaluated on every call, so URL resolution follows later setting changes, while the
     * probing task is scheduled only from the constructor.
     */
    public boolean shouldUseOpsPath() {
        return opsCondition.matches() || !CollectionUtils.isEmpty(getConfiguredMultiNodeAddressList());
    }

    private List<String> getConfiguredMultiNodeAddressList() {
        String addressString = CopilotConfig.getInstance().getFineAIMultiNodeAddresses();
        return parseMultiNodeAddresses(addressString);
    }

    /**
     * Splits on commas, trims each part and drops blanks, so " a:1, ,b:2 " gives [a:1, b:2]. Null
     * or empty input gives an empty list.
     */
    private static List<String> parseMultiNodeAddresses(String addressString) {
        if (StringUtils.isEmpty(addressString)) {
            return new ArrayList<>();
        }
        return Arrays.stream(addressString.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
    }

    /**
     * The ops condition takes precedence over the configured setting. Each branch returns a fresh
     * copy that callers may modify.
     */
    private List<String> getEffectiveAddressList() {
        if (opsCondition.matches()) {
            return new ArrayList<>(addressList);
        }
        List<String> configured = getConfiguredMultiNodeAddressList();
        if (!CollectionUtils.isEmpty(configured)) {
            return new ArrayList<>(configured);
        }
        return new ArrayList<>(configured);
    }

    private FineAIConfigImpl() {
        this.scheduler = Executors.newScheduledThreadPool(1);
        if (shouldUseOpsPath()) {
            // Every 30 seconds, probe each address and keep the healthy list in sync
            scheduler.scheduleAtFixedRate(() -> {
                // Re-reads the pool on each run so that additions and removals take effect by the
                // next tick. The set below makes each address get probed once per run.
                List<String> current = getEffectiveAddressList();
                FineLoggerFactory.getLogger().info("Start check FineAI alive : {}", current);
                Set<String> addressSet = new HashSet<>(current);
                for (String addr : addressSet) {
                    // An address counts as healthy when alive(...) succeeds for its /v1 path.
                    if (CopilotService.getInstance().alive(addr + "/v1")) {
                        if (!healthyAddressList.contains(addr)) {
                            healthyAddressList.add(addr);
                        }
                    } else {
                        FineLoggerFactory.getLogger().error("Fine AI Service of {} is not available", addr);
                        healthyAddressList.remove(addr);
                    }
                }
                // Drops healthy entries that have left the pool, since the loop only visits
                // addresses still present in it.
                healthyAddressList.retainAll(addressSet);
            }, 0, 30, TimeUnit.SECONDS);
        }
        
    }

    @Override
    public String getFineAIUrl() {
        return getFineAIUrl(LanguageConfig.getInstance().getLocale());
    }

    @Override
    public String getLanguageNeutralFineAIUrl() {
        return getFineAIUrl(Locale.CHINA);
    }

    @Override
    public String getFineAIUrl(Locale language) {

        if (!shouldUseOpsPath()) {
            return getNonOpsConditionFineAIUrl(language, CopilotConfig.getInstance().getAICloudUrlBean());
        }

        return getOpsConditionFineAIUrl(language);
    }

    @Override
    public String getFineAIUrl(Locale language, AICloudUrlBean aiCloudUrlBean) {

        if (!shouldUseOpsPath()) {
            return getNonOpsConditionFineAIUrl(language, aiCloudUrlBean);
        }

        return getOpsConditionFineAIUrl(language);
    }

    public String getNonOpsConditionFineAIUrl(Locale language, AICloudUrlBean aiCloudUrlBean) {
        // Example: an empty host with port -1 returns DEFAULT_URL. Host " node " with port 8080 is
        // trimmed and formatted, host then port, into the locale's ops base URL pattern.
        if (isDefaultUrl(aiCloudUrlBean)) {
            FineLoggerFactory.getLogger().info("[FineAIConfigImpl]Using default URL: " + DEFAULT_URL);
            return DEFAULT_URL;
        }

        String url = String.format(
                ConversationLocaleMarkCenter.getMark(FineAIOpsBaseUrlMark.class).getValueWithLocale(language),
                aiCloudUrlBean.getHost().trim(), aiCloudUrlBean.getPort());
        FineLoggerFactory.getLogger().info("[FineAIConfigImpl]Using custom URL: " + url);
        return url;
    }

    private List<String> getAvailableAddress() {
        // Prefers the probed healthy subset. While that subset is empty (before the first probe,
        // when every probe fails, or when no scheduler was started), the whole pool is used
        // unchecked.
        return CollectionUtils.isEmpty(healthyAddressList) ? new ArrayList<>(getEffectiveAddressList()) : new ArrayList<>(healthyAddressList);
    }

    public String getOpsConditionFineAIUrl(Locale language) {
        List<String> availableAddress = getAvailableAddress();
        // Throws when both the healthy subset and the pool are empty.
        if (availableAddress.isEmpty()) {
            throw new FineAIOpsAddressNotFoundException();
        }
        String fineAIAddressUrl = ConversationLocaleMarkCenter.getMark(FineAIAddressBaseUrlMark.class).getValueWithLocale(language);
        if (availableAddress.size() == 1) {
            return String.format(fineAIAddressUrl, availableAddress.get(0));
        }
        // Uniform pick: with three addresses, each one is chosen about one time in three per call.
        int randomIndex = ThreadLocalRandom.current().nextInt(availableAddress.size());
        String baseUrl = String.format(fineAIAddressUrl, availableAddress.get(randomIndex));

        FineLoggerFactory.getLogger().info("[FineAIConfigImpl]Using random address: " + baseUrl);
        return baseUrl;
    }

    public static boolean isDefaultUrl(AICloudUrlBean aiCloudUrlBean) {
        // Dereferences the bean, so it must be non-null. Host "x" with port -1, or an empty host
        // with port 0, is not treated as default.
        return StringUtils.isEmpty(aiCloudUrlBean.getHost()) && aiCloudUrlBean.getPort() < 0;
    }


    /**
     * Rejects null or empty input. The address is stored as given, with no trimming or format
     * check.
     */
    public void addFineAIAddress(String address) {
        if (address == null || address.isEmpty()) {
            throw new IllegalArgumentException("URL cannot be null or empty");
        }
        addressList.add(address);
    }

    public void removeFineAIUrlAddress(String address) {
        if (address == null || address.isEmpty()) {
            throw new IllegalArgumentException("URL cannot be null or empty");
        }
        addressList.remove(address);
    }

    /**
     * Returns a snapshot; changing it does not affect the stored list.
     */
    public List<String> getAddressList() {
        return new ArrayList<>(addressList);
    }

    public void shutdownScheduler() {
        // Stops future probes for good, since the final scheduler cannot be replaced, so the
        // healthy subset keeps its last contents.
        scheduler.shutdown();
    }

    /**
     * Created eagerly at class load, which also starts the probing task if the pool path applies
     * then.
     */
    private static final FineAIConfigImpl INSTANCE = new FineAIConfigImpl();

    public static FineAIConfigImpl getInstance() {
        return INSTANCE;
    }
}
