/*
 * Keeps one persisted boolean, whether public sharing is on, under the "DoraShareConfig"
 * namespace, defaulting to false. getInstance fetches the instance from ConfigContext on first use
 * and caches it in a static field. Reads go through the holder; writes go through
 * Configurations.update.
 */
package com.solberix.plugin.dora.auth.config;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;

public class DoraShareConfig extends DefaultConfiguration {

    @Identifier("publicShareEnabled")
    private final Conf<Boolean> publicShareEnabled = Holders.simple(Boolean.FALSE);

    private static DoraShareConfig instance;

    private DoraShareConfig() {
    }

    public static DoraShareConfig getInstance() {
        if (instance == null) {
            instance = ConfigContext.getConfigInstance(DoraShareConfig.class);
        }
        return instance;
    }

    @Override
    public String getNameSpace() {
        return "DoraShareConfig";
    }

    public boolean isPublicShareEnabled() {
        // Compares against TRUE, so a null stored value also reads as false.
        return Boolean.TRUE.equals(publicShareEnabled.get());
    }

    public void setPublicShareEnabled(final boolean enabled) {
        // Writes the holder inside a worker bound to this class instead of setting it directly.
        Configurations.update(new WorkerAdaptor(DoraShareConfig.class) {
            @Override
            public void run() {
                DoraShareConfig.this.publicShareEnabled.set(enabled);
            }
        });
    }
}
