/*
 * Persisted voice settings: an on/off flag, default off, and a URL, default empty, kept under the
 * "ConversationVoiceConfig" namespace. Reads return the held values. Writes go through
 * Configurations.update. The instance is fetched once from ConfigContext and cached.
 */
package com.solberix.plugin.conversation.config;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;

public class VoiceConfig extends DefaultConfiguration {

    @Identifier("enable")
    private final Conf<Boolean> enable = Holders.simple(false);
    @Identifier("url")
    private final Conf<String> url = Holders.simple("");

    private static VoiceConfig instance;

    public static VoiceConfig getInstance() {
        if (null == instance) {
            instance = ConfigContext.getConfigInstance(VoiceConfig.class);
        }
        return instance;
    }

    private VoiceConfig() {
    }

    /**
     * Namespace under which these values are stored.
     */
    public String getNameSpace() {
        return "ConversationVoiceConfig";
    }

    public boolean getEnable() {
        return enable.get();
    }

    public void setEnable(boolean isEnable) {
        Configurations.update(new WorkerAdaptor(VoiceConfig.class) {
            public void run() {
                VoiceConfig.this.enable.set(isEnable);
            }
        });
    }

    public String getUrl() {
        return url.get();
    }

    /**
     * The URL is stored as given, with no format check.
     */
    public void setUrl(String newUrl) {
        Configurations.update(new WorkerAdaptor(VoiceConfig.class) {
            public void run() {
                VoiceConfig.this.url.set(newUrl);
            }
        });
    }
}
