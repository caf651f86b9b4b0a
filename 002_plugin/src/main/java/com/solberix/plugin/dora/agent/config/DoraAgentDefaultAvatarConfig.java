/*
 * Persists the default agent avatar setting, a mode name plus an avatar string, in the platform
 * configuration store. The mode is stored as text and parsed back through
 * AgentDefaultAvatarMode.fromString, so unknown or missing values read as RANDOM. The single
 * setter writes both values together inside Configurations.update.
 */
package com.solberix.plugin.dora.agent.config;

import com.solberix.plugin.dora.agent.bean.enums.AgentDefaultAvatarMode;
import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;

public class DoraAgentDefaultAvatarConfig extends DefaultConfiguration {

    @Identifier("defaultAvatarMode")
    private final Conf<String> defaultAvatarMode = Holders.simple(AgentDefaultAvatarMode.RANDOM.name());

    @Identifier("defaultAvatar")
    private final Conf<String> defaultAvatar = Holders.simple("");

    private static DoraAgentDefaultAvatarConfig instance;

    private DoraAgentDefaultAvatarConfig() {
    }

    public static DoraAgentDefaultAvatarConfig getInstance() {
        if (instance == null) {
            instance = (DoraAgentDefaultAvatarConfig) ConfigContext.getConfigInstance(DoraAgentDefaultAvatarConfig.class);
        }
        return instance;
    }

    @Override
    public String getNameSpace() {
        return "DoraAgentDefaultAvatarConfig";
    }

    public AgentDefaultAvatarMode getDefaultAvatarMode() {
        return AgentDefaultAvatarMode.fromString(defaultAvatarMode.get());
    }

    /**
     * Returns the empty-string default when no avatar has been set.
     */
    public String getDefaultAvatar() {
        return defaultAvatar.get();
    }

    /**
     * Null arguments are normalised before storing. A null mode becomes RANDOM and a null avatar
     * becomes an empty string, and both are written in one update.
     */
    public void setDefaultAvatar(AgentDefaultAvatarMode mode, String avatar) {
        Configurations.update(new WorkerAdaptor(DoraAgentDefaultAvatarConfig.class) {
            @Override
            public void run() {
                defaultAvatarMode.set(mode == null ? AgentDefaultAvatarMode.RANDOM.name() : mode.name());
                defaultAvatar.set(avatar == null ? "" : avatar);
            }
        });
    }
}
