package com.fr.config;

import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;

/**
 * Host stand-in: the BI platform's MarketConfig, the host's market settings. The cloud operation
 * and maintenance id is empty until set (this host is not registered with the market).
 */
public class MarketConfig extends DefaultConfiguration {

    @Identifier("cloudOperationMaintenanceId")
    private final Conf<String> cloudOperationMaintenanceId = Holders.simple("");

    private MarketConfig() {
    }

    public static MarketConfig getInstance() {
        return ConfigContext.getConfigInstance(MarketConfig.class);
    }

    @Override
    public String getNameSpace() {
        return "MarketConfig";
    }

    public String getCloudOperationMaintenanceId() {
        return cloudOperationMaintenanceId.get();
    }
}
