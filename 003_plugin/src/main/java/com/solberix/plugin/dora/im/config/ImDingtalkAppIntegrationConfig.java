/*
 * Stores three app integration settings (corpId, clientId, clientSecret) as platform configuration
 * and hands them out trimmed. Reads go through a lazily cached instance from ConfigContext, and
 * writes replace all three values together in one Configurations.update transaction. Getters never
 * return null.
 */
package com.solberix.plugin.dora.im.config;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;

public class ImDingtalkAppIntegrationConfig extends DefaultConfiguration {

    @Identifier("corpId")
    private Conf<String> corpId = Holders.simple("");

    @Identifier("clientId")
    private Conf<String> clientId = Holders.simple("");

    @Identifier("clientSecret")
    private Conf<String> clientSecret = Holders.simple("");

    private static ImDingtalkAppIntegrationConfig INSTANCE;

    /**
     * Looked up from ConfigContext on the first call and cached in the static field; the private
     * constructor makes this the only way to get an instance.
     */
    public static ImDingtalkAppIntegrationConfig getInstance() {
        if (INSTANCE == null) {
            INSTANCE = ConfigContext.getConfigInstance(ImDingtalkAppIntegrationConfig.class);
        }
        return INSTANCE;
    }

    private ImDingtalkAppIntegrationConfig() {
    }

    public String getCorpId() {
        return normalize(corpId.get());
    }

    public String getClientId() {
        return normalize(clientId.get());
    }

    public String getClientSecret() {
        return normalize(clientSecret.get());
    }

    /**
     * All three fields are overwritten, so passing null for one clears it to an empty string.
     */
    public void update(final String newCorpId, final String newClientId, final String newClientSecret) {
        Configurations.update(new WorkerAdaptor(ImDingtalkAppIntegrationConfig.class) {

            @Override
            public void run() {
                corpId.set(normalize(newCorpId));
                clientId.set(normalize(newClientId));
                clientSecret.set(normalize(newClientSecret));
            }
        });
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }
}
