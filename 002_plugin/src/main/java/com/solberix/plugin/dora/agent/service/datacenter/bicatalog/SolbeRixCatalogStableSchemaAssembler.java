/*
 * Builds the stable BI catalog schema from tables that were materialized into a carrier subject.
 * Each selected resource is paired with its carrier table through the datasourceId-to-carrier-name
 * map. It then becomes a model with exactly one table, whose fields are copies of the carrier
 * fields. Each copied field gets a stable id and extra-info keys that link back to the BI source
 * and to the materialized field. Resources whose carrier table cannot be found are logged and
 * skipped.
 */
package com.solberix.plugin.dora.agent.service.datacenter.bicatalog;

import com.solberix.plugin.ai.base.schema.FieldSymbols;
import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldData;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * 基于 BI 建模出的稳定表结构装配 Dora stable schema，并把真实字段内层映射回原 BI 字段。
 */
@AutoBind
public class SolbeRixCatalogStableSchemaAssembler implements BiCatalogStableSchemaAssembler {

    /**
     * @return BI catalog 在未选择源表或没有可用稳定 schema 时使用的空 schema
     */
    @Override
    public SubjectSchemaBean emptySchema() {
        // assemble uses the same subject id and name, so an empty and a populated catalog schema
        // share one identity.
        return new SubjectSchemaBean(
                "DORA_BI_CATALOG_SUBJECT_ID",
                "BI\u6570\u636e\u76ee\u5f55",
                "",
                Collections.emptyList()
        );
    }

    /**
     * @param resources BI 目录资源列表
     * @param materializeResult 物化结果，用于定位每个 datasourceId 对应的 carrier 表
     * @return 基于 carrier 表字段拷贝生成、但指标标识仍指向原 BI 字段的稳定 schema
     */
    @Override
    public SubjectSchemaBean assemble(List<BiCatalogTableResourceDTO> resources, BiCatalogCarrierMaterializeResultDTO materializeResult) {
        // Any missing input gives the empty schema instead of an exception.
        if (resources == null || resources.isEmpty() || materializeResult == null
                || materializeResult.getCarrierSchema() == null
                || materializeResult.getDatasourceIdToCarrierTableName() == null) {
            return emptySchema();
        }
        List<SubjectModelSchemaBean> models = new ArrayList<>();
        for (BiCatalogTableResourceDTO resource : resources) {
            // An unmapped datasourceId gives a null name, which findCarrierTable treats as blank
            // and answers with an empty Optional.
            String carrierTableName = materializeResult.getDatasourceIdToCarrierTableName().get(resource.getDatasourceId());
            Optional<TableSchemaBean> carrierTable = findCarrierTable(materializeResult.getCarrierSchema(), carrierTableName);
            // Skipping means the result can hold fewer models than there are resources.
            if (!carrierTable.isPresent()) {
                FineLoggerFactory.getLogger().error("BI catalog carrier table not found, datasourceId={}, carrierTableName={}",
                        resource.getDatasourceId(), carrierTableName);
                continue;
            }
            models.add(toStableModel(resource, carrierTable.get()));
        }
        return new SubjectSchemaBean(
                "DORA_BI_CATALOG_SUBJECT_ID",
                "BI\u6570\u636e\u76ee\u5f55",
                "",
                models
        );
    }

    private Optional<TableSchemaBean> findCarrierTable(SubjectSchemaBean carrierSchema, String carrierTableName) {
        if (carrierSchema == null || carrierSchema.getModels() == null || StringUtils.isBlank(carrierTableName)) {
            return Optional.empty();
        }
        // A table matches on either its table id or its table name. The first match across models,
        // in list order, wins.
        return carrierSchema.getModels().stream()
                .filter(Objects::nonNull)
                .filter(model -> model.getTables() != null)
                .flatMap(model -> model.getTables().stream())
                .filter(Objects::nonNull)
                .filter(table -> StringUtils.equals(table.getTableId(), carrierTableName)
                        || StringUtils.equals(table.getTableName(), carrierTableName))
                .findFirst();
    }

    /**
     * The datasourceId is used as model id, table id and transfer model id. The display name comes
     * from getStableName.
     */
    private SubjectModelSchemaBean toStableModel(BiCatalogTableResourceDTO resource, TableSchemaBean carrierTable) {
        String stableName = getStableName(resource);
        TableSchemaBean table = new TableSchemaBean();
        table.setTableId(resource.getDatasourceId());
        table.setTableName(stableName);
        table.setEngineType(resource.getEngineType());
        table.setFields(copyFields(resource, carrierTable));
        return new SubjectModelSchemaBean(
                resource.getDatasourceId(),
                stableName,
                Collections.singletonList(table),
                resource.getDatasourceId()
        );
    }

    private List<TableFieldDataBean> copyFields(BiCatalogTableResourceDTO resource, TableSchemaBean carrierTable) {
        List<TableFieldDataBean> copied = new ArrayList<>();
        // A carrier table without a field list gives a model whose table has no fields.
        if (carrierTable.getFields() == null) {
            return copied;
        }
        for (TableFieldDataBean field : carrierTable.getFields()) {
            // Entries without a field definition are skipped because copyField reads its id and
            // name.
            if (field == null || field.getFieldData() == null || field.getFieldData().getField() == null) {
                continue;
            }
            copied.add(copyField(resource, carrierTable, field));
        }
        return copied;
    }

    private TableFieldDataBean copyField(BiCatalogTableResourceDTO resource, TableSchemaBean carrierTable, TableFieldDataBean field) {
        TableFieldInfo sourceField = field.getFieldData().getField();
        // The stable id replaces the materialized id on the field. The materialized id is still
        // kept under biMaterializedFieldId.
        String stableFieldId = BiCatalogFieldIdUtils.toStableFieldId(sourceField.getId(), sourceField.getName());
        // The extra-info map is copied so that adding the link keys does not change the carrier
        // field's own map.
        Map<String, Object> extraInfo = sourceField.getExtraInfo() == null
                ? new HashMap<>()
                : new HashMap<>(sourceField.getExtraInfo());
        extraInfo.put("biSourceFieldId", stableFieldId);
        extraInfo.put("biMaterializedFieldId", sourceField.getId());
        // The source table is recorded by the resource's BI table name, and the materialized table
        // by the carrier table's id.
        extraInfo.put("biSourceTableId", resource.getTableName());
        extraInfo.put("biMaterializedTableId", carrierTable.getTableId());
        extraInfo.put("doraDatasourceId", resource.getDatasourceId());

        TableFieldInfo stableField = new TableFieldInfo(
                stableFieldId,
                sourceField.getName(),
                sourceField.getType(),
                sourceField.getTransferName(),
                extraInfo
        );
        TableFieldData sourceFieldData = field.getFieldData();
        // Field values are carried over here; SolbeRixCatalogSemanticSchemaFilter clears them when
        // filtering.
        TableFieldData stableFieldData = new TableFieldData(stableField, sourceFieldData.getData());
        // The symbols are cloned so that the stable field does not share them with the carrier
        // field.
        FieldSymbols fieldSymbols = field.getFieldSymbols() == null ? new FieldSymbols() : field.getFieldSymbols().clone();
        return new TableFieldDataBean(resource.getDatasourceId(), field.getFieldType(), fieldSymbols, stableFieldData);
    }

    /**
     * Falls back from node name to transfer name to table name. For example, a blank node name
     * with transfer name "Orders" gives "Orders".
     */
    private String getStableName(BiCatalogTableResourceDTO resource) {
        if (StringUtils.isNotBlank(resource.getNodeName())) {
            return resource.getNodeName();
        }
        if (StringUtils.isNotBlank(resource.getTransferName())) {
            return resource.getTransferName();
        }
        return resource.getTableName();
    }
}
