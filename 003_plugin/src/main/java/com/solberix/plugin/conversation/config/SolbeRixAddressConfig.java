/*
 * Persists one address string through the platform configuration. getInstance resolves the
 * instance from ConfigContext on first use and caches it in a static field, and writes go through
 * Configurations.update with a WorkerAdaptor bound to this class.
 */
package com.solberix.plugin.conversation.config;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;

/**
 * Holds a single address string under the namespace "SolbeRixAddressConfig", with an empty default.
 */
public class SolbeRixAddressConfig extends DefaultConfiguration {
    
    /**
     * Set by the first getInstance call; later calls reuse it without asking ConfigContext again.
     */
    private static SolbeRixAddressConfig instance;
    
    public static SolbeRixAddressConfig getInstance() {
        if (instance == null) {
            instance = ConfigContext.getConfigInstance(SolbeRixAddressConfig.class);
        }
        return instance;
    }

    private SolbeRixAddressConfig() {
    }
    
    /**
     * Declared after the constructor, but as an instance field initializer it still runs before
     * the constructor body, so the holder exists on every instance.
     */
    @Identifier("solbeRixAddress")
    private final Conf<String> solbeRixAddress = Holders.simple("");
    
    public String getSolbeRixAddress() {
        return solbeRixAddress.get();
    }
    
    public void setSolbeRixAddress(String address) {
        Configurations.update(new WorkerAdaptor(SolbeRixAddressConfig.class) {
            @Override
            public void run() {
                // A null address is stored as "", so after this setter getSolbeRixAddress never
                // returns null.
                solbeRixAddress.set((address != null) ? address : "");
            }
        });
    }

    @Override
    public String getNameSpace() {
        return "SolbeRixAddressConfig";
    }
}
