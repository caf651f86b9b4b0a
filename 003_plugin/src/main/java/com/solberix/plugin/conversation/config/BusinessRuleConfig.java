/*
 * Keeps one integer rule limit, default 5, in the configuration namespace
 * ConversationBusinessRuleConfig. The instance comes from ConfigContext and is cached as a
 * singleton, and the setter writes through Configurations.update.
 */
package com.solberix.plugin.conversation.config;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;

public class BusinessRuleConfig extends DefaultConfiguration {

    @Identifier("forceRuleLimit")
    private final Conf<Integer> forceRuleLimit = Holders.simple(5);

    private static BusinessRuleConfig instance;

    private BusinessRuleConfig() {
    }

    public static BusinessRuleConfig getInstance() {
        if (instance == null) {
            instance = ConfigContext.getConfigInstance(BusinessRuleConfig.class);
        }
        return instance;
    }

    @Override
    public String getNameSpace() {
        return "ConversationBusinessRuleConfig";
    }

    public Integer getForceRuleLimit() {
        return forceRuleLimit.get();
    }

    /**
     * Writes the forceRuleLimit holder, which is the value getForceRuleLimit reads back; the boxed
     * Integer is passed through with no null substitution and no bounds applied.
     */
    public void setEnable(Integer limit) {
        Configurations.update(new WorkerAdaptor(BusinessRuleConfig.class) {
            @Override
            public void run() {
                forceRuleLimit.set(limit);
            }
        });
    }
}
