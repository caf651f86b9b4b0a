/*
 * Keeps one boolean switch for a table clean job, enabled by default, under the identifier
 * jobEnable. isJobEnabled reads it and setJobEnabled writes it inside Configurations.update. The
 * instance is taken from ConfigContext on the first getInstance call and cached in a static field.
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
    private final Conf<Boolean> jobEnable = Holders.simple(true);

    private static TableCleanJobConfig instance;

    public static TableCleanJobConfig getInstance() {
        if (instance == null) {
            instance = ConfigContext.getConfigInstance(TableCleanJobConfig.class);
        }
        return instance;
    }

    public boolean isJobEnabled() {
        return jobEnable.get();
    }

    public void setJobEnabled(final boolean enabled) {
        Configurations.update(new WorkerAdaptor(TableCleanJobConfig.class) {
            @Override
            public void run() {
                jobEnable.set(enabled);
            }
        });
    }

}
