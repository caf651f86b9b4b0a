/*
 * Stores the plugin's recorded version string as a configuration entry named "version" in the
 * FineChatBIVersion namespace, with an empty default. getInstance fetches the managed instance
 * from ConfigContext once and caches it, and getVersion reads the holder directly.
 */
package com.solberix.plugin.conversation.upgrade.version;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;

public class ConversationVersionConfig extends DefaultConfiguration {

    @Identifier("version")
    private final Conf<String> version = Holders.simple("");

    private static ConversationVersionConfig instance;

    public static ConversationVersionConfig getInstance() {
        if (instance == null) {
            instance = ConfigContext.getConfigInstance(ConversationVersionConfig.class);
        }
        return instance;
    }

    private ConversationVersionConfig() {

    }

    @Override
    public String getNameSpace() {
        return "FineChatBIVersion";
    }

    public String getVersion() {
        return version.get();
    }

    public void setVersion(String newVersion) {
        // The write is wrapped in Configurations.update with a worker bound to this class, so the
        // new value goes through the configuration transaction instead of a bare set on the
        // holder.
        Configurations.update(new WorkerAdaptor(ConversationVersionConfig.class) {
            @Override
            public void run() {
                version.set(newVersion);
            }
        });
    }

}
