/*
 * Persisted conversation setting under the "ConversationBusinessRuleConfig" namespace, holding one
 * integer limit that defaults to 5 and is changed only through a `Configurations.update` worker.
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

    /**
     * Fetched from `ConfigContext` on the first `getInstance` call and reused afterwards.
     */
    private static BusinessRuleConfig instance;

    public static BusinessRuleConfig getInstance() {
        if (instance == null) {
            instance = (BusinessRuleConfig) ConfigContext.getConfigInstance(BusinessRuleConfig.class);
        }
        return instance;
    }

    private BusinessRuleConfig() {
    }

    @Override
    public String getNameSpace() {
        return "ConversationBusinessRuleConfig";
    }

    public Integer getForceRuleLimit() {
        return forceRuleLimit.get();
    }

    /**
     * Stores the given value into `forceRuleLimit`, applied inside a `Configurations.update`
     * worker bound to this class rather than set directly.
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
