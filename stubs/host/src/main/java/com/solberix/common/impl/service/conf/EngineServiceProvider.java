package com.solberix.common.impl.service.conf;

import com.solberix.common.api.service.conf.SolbeRixBusinessModelService;
import com.solberix.common.api.service.conf.engine.FineEngineTableService;
import host.NeutralStandIn;
import host.SampleData;
import host.SampleEngineTableService;

/**
 * Host stand-in: the BI platform's EngineServiceProvider, with only the members the plug-in calls.
 */
public enum EngineServiceProvider {
    INSTANCE;

    /**
     * The table service of the engine that holds the table: the sample data set's for its table
     * (see host.SampleData), else a neutral stand-in.
     */
    public FineEngineTableService getTableServiceByTableName(String tableName) {
        return SampleData.get().isTable(tableName) ? new SampleEngineTableService() : NeutralStandIn.of(FineEngineTableService.class);
    }

    /** The business model service of the engine that holds the model: a neutral stand-in. */
    public SolbeRixBusinessModelService getBIBusinessModelServiceById(String modelId) {
        return NeutralStandIn.of(SolbeRixBusinessModelService.class);
    }
}
