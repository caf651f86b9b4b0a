package com.solberix.common.impl.cell.engine.implement;

import com.solberix.api.criterion.BaseCriteria;
import com.solberix.api.criterion.entity.Entity;
import com.solberix.api.model.DataModel;
import com.solberix.common.api.authority.AuthConfigProvider;
import com.solberix.common.api.datasource.model.BasicTableInfoWrapper;
import com.solberix.common.api.structure.table.EntryFieldInfo;
import com.solberix.context.engine.EngineContext;
import com.solberix.common.api.bo.basic.BasicTableInfoBO;
import com.solberix.foundation.utils.ServiceFieldIdUtils;
import com.solberix.impl.criterion.projection.disaggregate.FieldProjection;
import host.SampleData;
import host.SampleEngineTableService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Host stand-in: the BI platform's TableCellCalculateProvider, with only the members the plug-in calls.
 */
public abstract class TableCellCalculateProvider {
    /**
     * The engine's table metadata. The BI engine is not rebuilt: the stand-in knows the sample
     * data set's table (host.SampleData) alone.
     */
    public AuthConfigProvider getAuthConfigProvider() {
        return tableName -> {
            if (!SampleData.get().isTable(tableName)) {
                return Optional.empty();
            }
            BasicTableInfoBO table = new BasicTableInfoBO();
            table.setName(SampleData.get().getTableName());
            return Optional.of(table);
        };
    }

    public EntryFieldInfo createFieldInfo(BasicTableInfoWrapper tableInfo, Map<String, Object> parameterContext) {
        return new EntryFieldInfo();
    }

    public EngineContext createContext() {
        return new EngineContext();
    }

    /**
     * The entity of the sample table: each field under its decoded field name
     * (ServiceFieldIdUtils) with its host type code; any other table gives an entity without
     * fields.
     */
    public Optional<Entity> createTableEntityWithoutLimit(BasicTableInfoWrapper tableInfo, EngineContext context) {
        Entity entity = new Entity();
        String tableName = tableInfo == null || tableInfo.getTableInfo() == null ? null : tableInfo.getTableInfo().getName();
        if (SampleData.get().isTable(tableName)) {
            entity.setTableName(SampleData.get().getTableName());
            for (SampleData.Field field : SampleData.get().getFields()) {
                entity.setType(ServiceFieldIdUtils.getDecodeFieldNameFromFineFieldId(field.getId()), SampleEngineTableService.typeCode(field.getKind()));
            }
        }
        return Optional.of(entity);
    }

    /**
     * A query of the sample table: the projected fields of its rows, up to the criteria's limit.
     * Any other table holds no data, so the result is empty.
     */
    public DataModel getNoCacheQueryDataModel(BaseCriteria criteria) {
        if (criteria == null || criteria.getEntity() == null || !SampleData.get().isTable(criteria.getEntity().getTableName())) {
            return new DataModel();
        }
        List<Integer> columns = new ArrayList<>();
        for (FieldProjection projection : criteria.getProjections()) {
            SampleData.Field found = null;
            for (SampleData.Field field : SampleData.get().getFields()) {
                if (ServiceFieldIdUtils.getDecodeFieldNameFromFineFieldId(field.getId()).equals(projection.getFieldName())
                        || field.getColumn().equals(projection.getFieldName())) {
                    found = field;
                }
            }
            columns.add(found == null ? -1 : found.getIndex());
        }
        int limit = criteria.getLimit() == null ? Integer.MAX_VALUE : criteria.getLimit().getLimit();
        List<List<Object>> rows = new ArrayList<>();
        for (Object[] row : SampleData.get().getRows()) {
            if (rows.size() >= limit) {
                break;
            }
            List<Object> projected = new ArrayList<>();
            for (int column : columns) {
                projected.add(column < 0 ? null : row[column]);
            }
            rows.add(projected);
        }
        return new DataModel(rows, columns.size());
    }
}
