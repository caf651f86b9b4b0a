/*
 * Keeps a single persisted beta switch for memory management, off by default, behind a lazily
 * resolved configuration singleton under its own namespace. Writes go through
 * Configurations.update.
 */
package com.solberix.plugin.dora.agent.config;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;

public class DoraBetaFeatureConfig extends DefaultConfiguration {

    @Identifier("memoryManagementEnabled")
    private final Conf<Boolean> memoryManagementEnabled = Holders.simple(Boolean.FALSE);

    private static DoraBetaFeatureConfig instance;

    private DoraBetaFeatureConfig() {
    }

    public static DoraBetaFeatureConfig getInstance() {
        if (instance == null) {
            instance = (DoraBetaFeatureConfig) ConfigContext.getConfigInstance(DoraBetaFeatureConfig.class);
        }
        return instance;
    }

    @Override
    public String getNameSpace() {
        return "DoraBetaFeatureConfig";
    }

    public boolean isMemoryManagementEnabled() {
        // Comparing with Boolean.TRUE treats an empty holder as disabled instead of failing on
        // unboxing.
        return Boolean.TRUE.equals(memoryManagementEnabled.get());
    }

    /**
     * Runs the write through Configurations.update with a WorkerAdaptor, the same path the other
     * setters here use.
     */
    public void setMemoryManagementEnabled(boolean enabled) {
        Configurations.update(new WorkerAdaptor(DoraBetaFeatureConfig.class) {
            @Override
            public void run() {
                memoryManagementEnabled.set(enabled);
            }
        });
    }
}
