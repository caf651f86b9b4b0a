/*
 * Resolves the FineAI service base URL in one of two modes chosen by opsCondition. Outside ops
 * mode, a configured host and port are formatted into a locale-specific template, or the fixed
 * default is used when neither is set. In ops mode, a background task probes a shared, named
 * address list every two minutes. The URL is then built from a randomly chosen healthy address.
 * The add and remove methods edit that shared list, and the next probe checks the change.
 */
package com.solberix.plugin.copilot.config;

import com.solberix.plugin.conversation.i18n.impl.ConversationLocaleMarkCenter;
import com.solberix.plugin.conversation.i18n.impl.FineAIAddressBaseUrlMark;
import com.solberix.plugin.conversation.i18n.impl.FineAIOpsBaseUrlMark;
import com.solberix.plugin.copilot.CopilotConfig;
import com.solberix.plugin.copilot.CopilotService;
import com.solberix.plugin.copilot.bean.AICloudUrlBean;
import com.solberix.plugin.copilot.exception.FineAIOpsAddressNotFoundException;
import com.solberix.plugin.copilot.helper.OpsCondition;
import com.fr.collections.FineCollections;
import com.fr.collections.api.FineList;
import com.fr.i18n.LanguageConfig;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

public class FineAIConfigImpl implements FineAIConfig {
    /**
     * Returned only when isDefaultUrl finds the configured host empty and the port negative.
     */
    public static final String DEFAULT_URL = "http://203.0.113.10:7666/v1";
    // 检测是否是运维模式
    private final OpsCondition opsCondition = new OpsCondition();
    // 服务地址列表
    private final FineList<String> addressList =
            FineCollections.getInstance().getClient().getList("fineAIConversationChatAddress");
    // 可用地址列表
    private final List<String> healthyAddressList = new CopyOnWriteArrayList<>();
    // 定时任务
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    /**
     * Ops mode is checked once, here, so the health task is scheduled only if ops mode holds when
     * the singleton is built; otherwise healthyAddressList stays empty.
     */
    private FineAIConfigImpl() {
        if (opsCondition.matches()) {
            scheduler.scheduleAtFixedRate(() -> {
                FineLoggerFactory.getLogger().info("Start check FineAI alive");
                // Copying into a set drops duplicate addresses, so each is probed once per run.
                Set<String> addressSet = new HashSet<>(addressList);
                for (String addr : addressSet) {
                    // The probe targets the address plus "/v1", but the bare address is what gets
                    // stored; the contains check keeps the healthy list free of repeats.
                    if (CopilotService.getInstance().alive(addr + "/v1")) {
                        if (!healthyAddressList.contains(addr)) {
                            healthyAddressList.add(addr);
                        }

                    } else {
                        FineLoggerFactory.getLogger().error("Fine AI Service of {} is not available", addr);
                        healthyAddressList.remove(addr);
                    }
                }
            }, 0, 2, TimeUnit.MINUTES);
        }
    }

    @Override
    public String getFineAIUrl() {
        return getFineAIUrl(LanguageConfig.getInstance().getLocale());
    }

    @Override
    public String getFineAIUrl(Locale language) {
        // Outside ops mode, the cloud host and port are read from CopilotConfig on every call.
        if (!opsCondition.matches()) {
            return getNonOpsConditionFineAIUrl(language, CopilotConfig.getInstance().getAICloudUrlBean());
        }
        // 运维环境获取
        return getOpsConditionFineAIUrl(language);
    }

    @Override
    public String getFineAIUrl(Locale language, AICloudUrlBean aiCloudUrlBean) {
        if (!opsCondition.matches()) {
            return getNonOpsConditionFineAIUrl(language, aiCloudUrlBean);
        }
        // 运维环境获取
        return getOpsConditionFineAIUrl(language);
    }

    public String getNonOpsConditionFineAIUrl(Locale language, AICloudUrlBean aiCloudUrlBean) {
        if (isDefaultUrl(aiCloudUrlBean)) {
            FineLoggerFactory.getLogger().info("[FineAIConfigImpl]Using default URL: " + DEFAULT_URL);
            return DEFAULT_URL;
        }
        // The locale's template receives the trimmed host and the port, so spaces around the
        // stored host do not reach the URL.
        String url = String.format(
                ConversationLocaleMarkCenter
                        .getMark(FineAIOpsBaseUrlMark.class)
                        .getValueWithLocale(language),
                aiCloudUrlBean.getHost().trim(),
                aiCloudUrlBean.getPort());
        FineLoggerFactory.getLogger().info("[FineAIConfigImpl]Using custom URL: " + url);
        return url;
    }

    public String getOpsConditionFineAIUrl(Locale language) {
        // Copying fixes one view, so the empty check, the size and the index below agree even if
        // the checker changes the list meanwhile; with no healthy address the call fails.
        List<String> healthySnapshot = new ArrayList<>(healthyAddressList);
        if (healthySnapshot.isEmpty()) {
            throw new FineAIOpsAddressNotFoundException();
        }
        String fineAIAddressUrl = ConversationLocaleMarkCenter
                .getMark(FineAIAddressBaseUrlMark.class)
                .getValueWithLocale(language);
        if (healthySnapshot.size() == 1) {
            return String.format(fineAIAddressUrl, healthySnapshot.get(0));
        } else {
            // With three healthy addresses, nextInt(3) yields 0, 1 or 2, spreading calls across
            // them.
            int randomIndex = ThreadLocalRandom.current().nextInt(healthySnapshot.size());
            String baseUrl = String.format(fineAIAddressUrl, healthySnapshot.get(randomIndex));
            FineLoggerFactory.getLogger().info("[FineAIConfigImpl]Using random address: " + baseUrl);
            return baseUrl;
        }
    }

    /**
     * Both conditions are needed: an empty host with port -1 gives the default, while a set host
     * with port -1 still goes through the template.
     */
    public static boolean isDefaultUrl(AICloudUrlBean aiCloudUrlBean) {
        return StringUtils.isEmpty(aiCloudUrlBean.getHost())
                && aiCloudUrlBean.getPort() < 0;
    }

    @Override
    public void addFineAIAddress(String address) {
        if (address == null || address.isEmpty()) {
            throw new IllegalArgumentException("URL cannot be null or empty");
        }
        // Writes go to the shared collection; in ops mode a new address becomes usable only after
        // a later probe finds it alive.
        addressList.add(address);
    }

    @Override
    public void removeFineAIUrlAddress(String address) {
        if (address == null || address.isEmpty()) {
            throw new IllegalArgumentException("URL cannot be null or empty");
        }
        addressList.remove(address);
    }

    @Override
    public List<String> getAddressList() {
        // Returns a copy, so callers cannot change the shared list through it.
        return new ArrayList<>(addressList);
    }

    @Override
    public void shutdownScheduler() {
        scheduler.shutdown();
    }

    /**
     * Created eagerly when the class initialises, so in ops mode the health task starts as soon as
     * the class is first used.
     */
    private static final FineAIConfigImpl INSTANCE = new FineAIConfigImpl();

    public static FineAIConfigImpl getInstance() {
        return INSTANCE;
    }
}
