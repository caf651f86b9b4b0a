/*
 * Holds one persisted version string in a configuration namespace and exposes it through a lazily
 * fetched shared instance. Reads return the held value directly, while writes are wrapped in a
 * configuration transaction bound to this class.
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
    /**
     * Holds an empty string until a version is stored.
     */
    @Identifier("version")
    private final Conf<String> version = Holders.simple("");
    private static ConversationVersionConfig instance;


    public static ConversationVersionConfig getInstance() {
        if (instance == null) {
            instance = ConfigContext.getConfigInstance(ConversationVersionConfig.class);
        }
        return instance;
    }

    /**
     * Private so instances come only from the config context via getInstance.
     */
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
        Configurations.update(new WorkerAdaptor(ConversationVersionConfig.class) {
            @Override
            public void run() {
                version.set(newVersion);
            }
        });
    }
}
