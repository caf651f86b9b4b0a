/*
 * Holds one boolean switch that, unlike the agent and voice flags, defaults to true. It is read
 * through isEnable and written through a setter that runs inside Configurations.update; the
 * instance is fetched from ConfigContext once and cached.
 */
package com.solberix.plugin.conversation.config;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;

public class NavigationConversationConfig extends DefaultConfiguration{

    @Identifier("enable")
    private final Conf<Boolean> enable = Holders.simple(true);

    private static NavigationConversationConfig instance;

    public static NavigationConversationConfig getInstance() {
        if (instance == null) {
            instance = ConfigContext.getConfigInstance(NavigationConversationConfig.class);
        }
        return instance;
    }

    public boolean isEnable() {
        return enable.get();
    }

    /**
     * The parameter is a primitive boolean, so this setter cannot pass null to the holder.
     */
    public void setEnable(boolean b) {
        Configurations.update(new WorkerAdaptor(NavigationConversationConfig.class) {
            @Override
            public void run() {
                enable.set(b);
            }
        });
    }
}
