/*
 * Stores the app ID and app secret as platform configuration and returns them trimmed. The
 * instance comes from a lazily cached ConfigContext lookup, and update writes both values in one
 * Configurations.update transaction.
 */
package com.solberix.plugin.dora.im.config;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;

/**
 * 飞书 IM 应用接入配置（企业自建应用 App ID / App Secret）。
 */
public class ImFeishuAppIntegrationConfig extends DefaultConfiguration {

    @Identifier("appId")
    private Conf<String> appId = Holders.simple("");

    @Identifier("appSecret")
    private Conf<String> appSecret = Holders.simple("");

    private static ImFeishuAppIntegrationConfig INSTANCE;

    public static ImFeishuAppIntegrationConfig getInstance() {
        if (INSTANCE == null) {
            INSTANCE = ConfigContext.getConfigInstance(ImFeishuAppIntegrationConfig.class);
        }
        return INSTANCE;
    }

    private ImFeishuAppIntegrationConfig() {
    }

    public String getAppId() {
        return normalize(appId.get());
    }

    public String getAppSecret() {
        return normalize(appSecret.get());
    }

    /**
     * Both values are replaced together; a null argument is stored as an empty string, and " abc "
     * is stored as "abc".
     */
    public void update(final String newAppId, final String newAppSecret) {
        Configurations.update(new WorkerAdaptor(ImFeishuAppIntegrationConfig.class) {

            @Override
            public void run() {
                appId.set(normalize(newAppId));
                appSecret.set(normalize(newAppSecret));
            }
        });
    }

    /**
     * Also applied on read, so a stored value with surrounding spaces still comes back trimmed.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }
}
