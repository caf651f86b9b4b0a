/*
 * Stores two agent settings in the platform configuration under the namespace
 * ConversationAgentConfig: an on/off flag that defaults to false, and an agent list held as a
 * string that defaults to "[]". getInstance fetches the instance from ConfigContext on the first
 * call and caches it in a static field. Each setter makes its write inside a WorkerAdaptor passed
 * to Configurations.update.
 */
package com.solberix.plugin.conversation.config;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;

public class AgentConfig extends DefaultConfiguration {
    @Identifier("enable")
    private final Conf<Boolean> enable = Holders.simple(false);

    @Identifier("agents")
    private final Conf<String> agents = Holders.simple("[]");

    private static AgentConfig instance;

    public static AgentConfig getInstance() {
        if (instance == null) {
            instance = ConfigContext.getConfigInstance(AgentConfig.class);
        }
        return instance;
    }

    private AgentConfig() {
    }

    @Override
    public String getNameSpace() {
        return "ConversationAgentConfig";
    }

    public boolean getEnable() {
        return enable.get();
    }

    public void setEnable(boolean e) {
        Configurations.update(new WorkerAdaptor(AgentConfig.class) {
            @Override
            public void run() {
                enable.set(e);
            }
        });
    }

    public String getAgents() {
        return agents.get();
    }

    public void setAgents(String aList) {
        Configurations.update(new WorkerAdaptor(AgentConfig.class) {
            @Override
            public void run() {
                // Null is replaced by "[]", the same value as the default, so setAgents(null)
                // followed by getAgents() returns "[]".
                agents.set((aList != null) ? aList : "[]");
            }
        });
    }
}
