/*
 * Stores a single boolean, the deep-thinking switch, under the "DoraBenchmarkConfig" namespace
 * with a default of true. Callers read it through isThinkingEnabled on the lazily fetched
 * instance, and setThinkingEnabled writes it inside a Configurations.update transaction for this
 * class.
 */
package com.solberix.plugin.dora.agent.config;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;

/**
 * Dora 节点/性能测试运行时配置。
 */
public class DoraBenchmarkConfig extends DefaultConfiguration {

    /**
     * 默认启用深度思考。
     */
    public static final boolean DEFAULT_THINKING_ENABLED = true;

    /**
     * 是否启用深度思考。
     */
    @Identifier("thinkingEnabled")
    private final Conf<Boolean> thinkingEnabled = Holders.simple(DEFAULT_THINKING_ENABLED);

    private static DoraBenchmarkConfig instance;

    private DoraBenchmarkConfig() {
    }

    public static DoraBenchmarkConfig getInstance() {
        if (instance == null) {
            instance = (DoraBenchmarkConfig) ConfigContext.getConfigInstance(DoraBenchmarkConfig.class);
        }
        return instance;
    }

    @Override
    public String getNameSpace() {
        return "DoraBenchmarkConfig";
    }

    public boolean isThinkingEnabled() {
        Boolean value = thinkingEnabled.get();
        // A missing stored value reads as DEFAULT_THINKING_ENABLED, so the switch stays on until
        // explicitly set to false.
        return value == null ? DEFAULT_THINKING_ENABLED : value;
    }

    public void setThinkingEnabled(boolean enabled) {
        // The WorkerAdaptor routes the write through the platform's configuration transaction
        // instead of mutating the holder directly.
        Configurations.update(new WorkerAdaptor(DoraBenchmarkConfig.class) {
            @Override
            public void run() {
                DoraBenchmarkConfig.this.thinkingEnabled.set(enabled);
            }
        });
    }
}
