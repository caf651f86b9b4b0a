/*
 * Read-only history limits with defaults: 100 rounds per session, 100 items per session and 3
 * active sessions. The class declares no setters and no namespace override.
 */
package com.solberix.plugin.conversation.config;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;

/**
 * 历史会话相关配置
 */
public class HistoryConfig extends DefaultConfiguration {
    /**
     * Cached after the first lookup through `ConfigContext`.
     */
    private static HistoryConfig instance;

    @Identifier("maxSessionRound")
    private final Conf<Integer> maxSessionRound = Holders.simple(100);

    @Identifier("maxSessionItem")
    private final Conf<Integer> maxSessionItem = Holders.simple(100);

    @Identifier("maxActiveSession")
    private final Conf<Integer> maxActiveSession = Holders.simple(3);

    public static HistoryConfig getInstance() {
        if (instance == null) {
            instance = (HistoryConfig) ConfigContext.getConfigInstance(HistoryConfig.class);
        }
        return instance;
    }

    // 会话最大轮数
    public int getMaxSessionRound() {
        // The stored `Integer` is unboxed to `int` for callers.
        return maxSessionRound.get();
    }

    // 会话最大条目数
    public int getMaxSessionItem() {
        return maxSessionItem.get();
    }

    // 最大活跃会话数
    public int getMaxActiveSession() {
        return maxActiveSession.get();
    }
}
