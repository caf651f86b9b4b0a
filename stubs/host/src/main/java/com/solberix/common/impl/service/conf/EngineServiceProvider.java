package com.solberix.common.impl.service.conf;

import com.solberix.common.api.service.conf.engine.FineEngineTableService;
import host.NeutralStandIn;

/**
 * Host stand-in: the BI platform's EngineServiceProvider, with only the members the plug-in calls.
 */
public enum EngineServiceProvider {
    INSTANCE;

    /**
     * The table service of the engine that holds the table, as a neutral stand-in.
     */
    public FineEngineTableService getTableServiceByTableName(String tableName) {
        return NeutralStandIn.of(FineEngineTableService.class);
    }
}
