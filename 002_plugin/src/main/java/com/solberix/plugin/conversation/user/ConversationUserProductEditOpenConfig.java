/*
 * Holds two boolean switches, one for design limits and one for view limits, as configuration
 * entries under the identifiers chatBIDesignLimitOpen and chatBIViewLimitOpen. Both are false
 * until set. Getters read the holders, and setters write them directly without wrapping the change
 * in Configurations.update.
 */
package com.solberix.plugin.conversation.user;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;

/**
 * 用来记录是否开启用户产品限制配置
 */
public class ConversationUserProductEditOpenConfig extends DefaultConfiguration {

    private volatile static ConversationUserProductEditOpenConfig instance;

    /**
     * The first call takes the instance from ConfigContext and keeps it in the static field; later
     * calls return that same object.
     */
    public static ConversationUserProductEditOpenConfig getInstance() {
        if (instance == null) {
            instance = ConfigContext.getConfigInstance(ConversationUserProductEditOpenConfig.class);
        }
        return instance;
    }

    @Identifier("chatBIDesignLimitOpen")
    private Conf<Boolean> chatBIDesignLimitOpen = Holders.simple(false);

    @Identifier("chatBIViewLimitOpen")
    private Conf<Boolean> chatBIViewLimitOpen = Holders.simple(false);

    public boolean isChatBIDesignNoLimitOpen() {
        return chatBIDesignLimitOpen.get();
    }

    public void setChatBIDesignLimitOpen(boolean chatBIDesignLimitOpen) {
        this.chatBIDesignLimitOpen.set(chatBIDesignLimitOpen);
    }

    public boolean isChatBIViewNoLimitOpen() {
        return chatBIViewLimitOpen.get();
    }

    public void setChatBIViewLimitOpen(boolean chatBIDesignLimitOpen) {
        this.chatBIViewLimitOpen.set(chatBIDesignLimitOpen);
    }
}
