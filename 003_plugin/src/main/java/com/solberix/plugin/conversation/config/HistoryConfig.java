/*
 * Exposes three integer limits for conversation history: maxSessionRound and maxSessionItem, both
 * defaulting to 100, and maxActiveSession, defaulting to 3. They are read through an instance
 * fetched from ConfigContext on the first getInstance call and then cached. The class defines no
 * setters.
 */
package com.solberix.plugin.conversation.config;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;

/**
 * AI助手历史会话配置
 */
public class HistoryConfig extends DefaultConfiguration {

    @Identifier("maxSessionRound")
    private final Conf<Integer> maxSessionRound = Holders.simple(100);

    @Identifier("maxSessionItem")
    private final Conf<Integer> maxSessionItem = Holders.simple(100);

    @Identifier("maxActiveSession")
    private final Conf<Integer> maxActiveSession = Holders.simple(3);

    private static HistoryConfig instance;

    public static HistoryConfig getInstance() {
        if (instance == null) {
            instance = ConfigContext.getConfigInstance(HistoryConfig.class);
        }
        return instance;
    }

    /**
     * Each getter unboxes the held Integer to an int.
     */
    public int getMaxSessionRound() {
        return maxSessionRound.get();
    }

    public int getMaxSessionItem() {
        return maxSessionItem.get();
    }

    public int getMaxActiveSession() {
        return maxActiveSession.get();
    }
}
