/*
 * Turns the carrier subject's schema into a runtime schema with one single-table model per BI
 * catalog resource, under a fixed subject id and name. For each resource the datasource id is
 * mapped to its carrier table name, the matching table is looked up in the carrier schema, and a
 * clone of it is given a stable display name and the carrier table name as its id. Resources whose
 * table is not found are logged and skipped, and missing input yields the same subject with no
 * models.
 */
package com.solberix.plugin.dora.agent.service.datacenter.bicatalog;

import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

@AutoBind
public class SolbeRixCatalogRuntimeSchemaAssembler implements BiCatalogRuntimeSchemaAssembler {

    @Override
    public SubjectSchemaBean assemble(List<BiCatalogTableResourceDTO> resources,
                                      BiCatalogCarrierMaterializeResultDTO materializeResult) {
        // Any missing input returns the empty schema rather than null, so both paths give the same
        // subject id and name.
        if (resources == null || resources.isEmpty()
                || materializeResult == null
                || materializeResult.getCarrierSchema() == null
                || materializeResult.getDatasourceIdToCarrierTableName() == null) {
            return emptySchema();
        }
        List<SubjectModelSchemaBean> models = new ArrayList<>();
        for (BiCatalogTableResourceDTO resource : resources) {
            // Null when the datasource id has no entry in the map; findRuntimeTable then reports
            // the table as absent and the resource is skipped.
            String runtimeTableId = materializeResult.getDatasourceIdToCarrierTableName().get(resource.getDatasourceId());
            Optional<TableSchemaBean> runtimeTable = findRuntimeTable(materializeResult.getCarrierSchema(), runtimeTableId);
            if (!runtimeTable.isPresent()) {
                FineLoggerFactory.getLogger().error("BI catalog runtime table not found, datasourceId={}, runtimeTableId={}",
                        resource.getDatasourceId(), runtimeTableId);
                continue;
            }
            models.add(toRuntimeModel(resource, runtimeTableId, runtimeTable.get()));
        }
        return new SubjectSchemaBean(
                "DORA_BI_CATALOG_SUBJECT_ID",
                "BI\u6570\u636e\u76ee\u5f55",
                "",
                models);
    }

    private SubjectSchemaBean emptySchema() {
        return new SubjectSchemaBean(
                "DORA_BI_CATALOG_SUBJECT_ID",
                "BI\u6570\u636e\u76ee\u5f55",
                "",
                Collections.emptyList());
    }

    /**
     * Matches on either table id or table name and takes the first hit in model order, skipping
     * null models, null table lists and null tables.
     */
    private Optional<TableSchemaBean> findRuntimeTable(SubjectSchemaBean carrierSchema, String runtimeTableId) {
        if (carrierSchema.getModels() == null || StringUtils.isBlank(runtimeTableId)) {
            return Optional.empty();
        }
        return carrierSchema.getModels().stream()
                .filter(model -> model != null && model.getTables() != null)
                .flatMap(model -> model.getTables().stream())
                .filter(table -> table != null)
                .filter(table -> StringUtils.equals(table.getTableId(), runtimeTableId)
                        || StringUtils.equals(table.getTableName(), runtimeTableId))
                .findFirst();
    }

    private SubjectModelSchemaBean toRuntimeModel(BiCatalogTableResourceDTO resource,
                                                  String runtimeTableId,
                                                  TableSchemaBean sourceTable) {
        String stableName = getStableName(resource, sourceTable);
        // The id and name changes below are made on the clone, not on sourceTable.
        TableSchemaBean runtimeTable = sourceTable.clone();
        // If the table was matched by name, this makes the carrier table name its id; each field
        // below is given the same id so it points at this table.
        runtimeTable.setTableId(runtimeTableId);
        runtimeTable.setTableName(stableName);
        if (runtimeTable.getFields() != null) {
            for (TableFieldDataBean field : runtimeTable.getFields()) {
                if (field != null) {
                    field.setTableId(runtimeTableId);
                }
            }
        }
        return new SubjectModelSchemaBean(
                resource.getDatasourceId(),
                stableName,
                false,
                Collections.singletonList(runtimeTable),
                runtimeTableId);
    }

    /**
     * Name precedence: a selected resource keeps the carrier table's own name when it is not
     * blank; otherwise the first non-blank of node name and transfer name is used, falling back to
     * the table name, which may itself be blank. For example, an unselected resource with a blank
     * node name and transfer name "orders" is named "orders".
     */
    private String getStableName(BiCatalogTableResourceDTO resource, TableSchemaBean sourceTable) {
        if (resource.isSelected() && sourceTable != null && StringUtils.isNotBlank(sourceTable.getTableName())) {
            return sourceTable.getTableName();
        }
        if (StringUtils.isNotBlank(resource.getNodeName())) {
            return resource.getNodeName();
        }
        if (StringUtils.isNotBlank(resource.getTransferName())) {
            return resource.getTransferName();
        }
        return resource.getTableName();
    }
}
