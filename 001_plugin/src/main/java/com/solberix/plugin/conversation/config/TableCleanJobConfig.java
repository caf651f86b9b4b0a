/*
 * Holds one persisted flag that switches the table clean job on or off; it defaults to off. The
 * instance is fetched lazily from ConfigContext and cached.
 */
package com.solberix.plugin.conversation.config;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;

public class TableCleanJobConfig extends DefaultConfiguration {

    @Identifier("jobEnable")
    private final Conf<Boolean> jobEnable = Holders.simple(false);

    private static TableCleanJobConfig instance;

    public TableCleanJobConfig() {
    }

    public static TableCleanJobConfig getInstance() {
        if (null == instance) {
            instance = ConfigContext.getConfigInstance(TableCleanJobConfig.class);
        }
        return instance;
    }

    public boolean isJobEnabled() {
        return jobEnable.get();
    }

    /**
     * The flag changes only inside Configurations.update, like the other configuration setters.
     */
    public void setJobEnabled(boolean enabled) {
        Configurations.update(new WorkerAdaptor(TableCleanJobConfig.class) {
            public void run() {
                TableCleanJobConfig.this.jobEnable.set(enabled);
            }
        });
    }
}
