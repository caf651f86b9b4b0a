package com.solberix.common.impl.cell.engine.implement;

import com.solberix.api.criterion.BaseCriteria;
import com.solberix.api.criterion.entity.Entity;
import com.solberix.api.model.DataModel;
import com.solberix.common.api.authority.AuthConfigProvider;
import com.solberix.common.api.datasource.model.BasicTableInfoWrapper;
import com.solberix.common.api.structure.table.EntryFieldInfo;
import com.solberix.context.engine.EngineContext;
import host.NeutralStandIn;

import java.util.Map;
import java.util.Optional;

/**
 * Host stand-in: the BI platform's TableCellCalculateProvider, with only the members the plug-in calls.
 */
public abstract class TableCellCalculateProvider {
    /**
     * The engine's table metadata. The BI engine is not rebuilt: the stand-in knows no table.
     */
    public AuthConfigProvider getAuthConfigProvider() {
        return NeutralStandIn.of(AuthConfigProvider.class);
    }

    public EntryFieldInfo createFieldInfo(BasicTableInfoWrapper tableInfo, Map<String, Object> parameterContext) {
        return new EntryFieldInfo();
    }

    public EngineContext createContext() {
        return new EngineContext();
    }

    public Optional<Entity> createTableEntityWithoutLimit(BasicTableInfoWrapper tableInfo, EngineContext context) {
        return Optional.of(new Entity());
    }

    /**
     * The stand-in engine holds no data, so every query gives an empty result.
     */
    public DataModel getNoCacheQueryDataModel(BaseCriteria criteria) {
        return new DataModel();
    }
}
