/*
 * Stores four settings used to resolve user IDs from webhook callbacks: corpId, corpSecret, token
 * and encodingAesKey. A lazily cached ConfigContext instance serves reads, and each getter trims
 * the stored value and maps null to an empty string. update rewrites all four values in a single
 * Configurations.update transaction, so a caller changing one field must pass the current values
 * for the others.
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
 * 企业微信 Webhook 回调 UserID 解析配置。
 */
public class ImWecomUseridResolverConfig extends DefaultConfiguration {

    @Identifier("corpId")
    private Conf<String> corpId = Holders.simple("");

    @Identifier("corpSecret")
    private Conf<String> corpSecret = Holders.simple("");

    @Identifier("token")
    private Conf<String> token = Holders.simple("");

    @Identifier("encodingAesKey")
    private Conf<String> encodingAesKey = Holders.simple("");

    private static ImWecomUseridResolverConfig INSTANCE;

    /**
     * The first call fetches the configuration from ConfigContext; later calls reuse the cached
     * static field.
     */
    public static ImWecomUseridResolverConfig getInstance() {
        if (INSTANCE == null) {
            INSTANCE = ConfigContext.getConfigInstance(ImWecomUseridResolverConfig.class);
        }
        return INSTANCE;
    }

    private ImWecomUseridResolverConfig() {
    }

    public String getCorpId() {
        return normalize(corpId.get());
    }

    public String getCorpSecret() {
        return normalize(corpSecret.get());
    }

    public String getToken() {
        return normalize(token.get());
    }

    public String getEncodingAesKey() {
        return normalize(encodingAesKey.get());
    }

    /**
     * Each argument is normalized before storing, so null clears a field to an empty string
     * instead of leaving it unchanged.
     */
    public void update(final String newCorpId, final String newCorpSecret,
                       final String newToken, final String newEncodingAesKey) {
        Configurations.update(new WorkerAdaptor(ImWecomUseridResolverConfig.class) {

            @Override
            public void run() {
                corpId.set(normalize(newCorpId));
                corpSecret.set(normalize(newCorpSecret));
                token.set(normalize(newToken));
                encodingAesKey.set(normalize(newEncodingAesKey));
            }
        });
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }
}
