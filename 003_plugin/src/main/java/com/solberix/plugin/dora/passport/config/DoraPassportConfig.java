/*
 * Stores one persisted switch that turns the passport feature on or off, defaulting to off. It is
 * shared through a lazily cached instance that the passport controllers check before any activity
 * or logout work.
 */
package com.solberix.plugin.dora.passport.config;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;

public class DoraPassportConfig extends DefaultConfiguration {

    @Identifier("enable")
    private final Conf<Boolean> enable = Holders.simple(Boolean.FALSE);

    private static DoraPassportConfig INSTANCE;

    private DoraPassportConfig() {
    }

    public static DoraPassportConfig getInstance() {
        if (INSTANCE == null) {
            INSTANCE = ConfigContext.getConfigInstance(DoraPassportConfig.class);
        }
        return INSTANCE;
    }

    @Override
    public String getNameSpace() {
        return "DoraPassportConfig";
    }

    public boolean getEnable() {
        // Both null and FALSE read as disabled.
        return Boolean.TRUE.equals(enable.get());
    }

    public void setEnable(boolean enable) {
        Configurations.update(new WorkerAdaptor(DoraPassportConfig.class) {
            @Override
            public void run() {
                // The qualified name is needed because the parameter enable shadows the field.
                DoraPassportConfig.this.enable.set(enable);
            }
        });
    }
}
