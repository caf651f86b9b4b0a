/*
 * Stores voice settings in the namespace ConversationVoiceConfig: an enable flag that defaults to
 * false and a URL that defaults to the empty string. getInstance caches the ConfigContext instance
 * after the first call, and both setters make their writes inside Configurations.update.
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
        if (instance == null) {
            instance = ConfigContext.getConfigInstance(VoiceConfig.class);
        }
        return instance;
    }

    private VoiceConfig() {
    }

    @Override
    public String getNameSpace() {
        return "ConversationVoiceConfig";
    }

    public boolean getEnable() {
        return enable.get();
    }

    public void setEnable(boolean e) {
        Configurations.update(new WorkerAdaptor(VoiceConfig.class) {
            @Override
            public void run() {
                enable.set(e);
            }
        });
    }

    public String getUrl() {
        return url.get();
    }

    /**
     * Unlike SolbeRixAddressConfig, this setter has no null substitution, so null is stored as
     * given.
     */
    public void setUrl(String url) {
        Configurations.update(new WorkerAdaptor(VoiceConfig.class) {
            @Override
            public void run() {
                // The parameter url hides the field, so VoiceConfig.this.url is needed to reach
                // the holder; a bare url.set would call set on the String argument and would not
                // compile.
                VoiceConfig.this.url.set(url);
            }
        });
    }
}
