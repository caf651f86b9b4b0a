/*
 * Persisted configuration holding two on/off flags, one for ChatBI design users and one for view
 * users, both false by default. getInstance fetches the configuration object from ConfigContext on
 * first use and reuses it afterwards.
 */
package com.solberix.plugin.conversation.user;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;

public class ConversationUserProductEditOpenConfig extends DefaultConfiguration {
    private volatile static ConversationUserProductEditOpenConfig instance;

    public static ConversationUserProductEditOpenConfig getInstance() {
        if (instance == null) {
            instance =
                    ConfigContext.getConfigInstance(ConversationUserProductEditOpenConfig.class);
        }
        return instance;
    }

    @Identifier("chatBIDesignLimitOpen")
    private Conf<Boolean> chatBIDesignLimitOpen = Holders.simple(false);

    @Identifier("chatBIViewLimitOpen")
    private Conf<Boolean> chatBIViewLimitOpen = Holders.simple(false);

    /**
     * Reads the chatBIDesignLimitOpen flag, and the view getter reads chatBIViewLimitOpen the same
     * way.
     */
    public boolean isChatBIDesignNoLimitOpen() {
        return chatBIDesignLimitOpen.get();
    }

    /**
     * Writes through the Conf holder created by Holders.simple rather than to a plain field.
     */
    public void setChatBIDesignLimitOpen(boolean chatBIDesignLimitOpen) {
        this.chatBIDesignLimitOpen.set(chatBIDesignLimitOpen);
    }

    public boolean isChatBIViewNoLimitOpen() {
        return chatBIViewLimitOpen.get();
    }

    public void setChatBIViewLimitOpen(boolean chatBIViewLimitOpen) {
        this.chatBIViewLimitOpen.set(chatBIViewLimitOpen);
    }
}
