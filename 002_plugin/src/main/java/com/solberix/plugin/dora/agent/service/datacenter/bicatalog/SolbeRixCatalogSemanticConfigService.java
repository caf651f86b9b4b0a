/*
 * Reads and saves the semantic configuration of one BI catalog node: aliases for its table, fields
 * and dimension values, and display and additivity settings for its metric fields. Each public
 * call first resolves the node to a public resource, then materializes and assembles a schema for
 * it under the caller's authority. The schema is rejected unless it holds exactly one model and
 * one table, both keyed by the resource's datasource id, and all later steps read that single
 * table. Aliases are stored under a fixed subject key and metric overrides per datasource id. Each
 * save then invalidates the temporary subjects built from that datasource.
 */
package com.solberix.plugin.dora.agent.service.datacenter.bicatalog;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.schema.FieldType;
import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.conversation.bean.common.AdditiveType;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.DimensionEnumAliasesDTO;
import com.solberix.plugin.conversation.dto.FieldAliasesDTO;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.dto.TableAliasesDTO;
import com.solberix.plugin.conversation.dto.preload.IndexAttributeDTO;
import com.solberix.plugin.conversation.dto.preload.MetricDataFormatDTO;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.type.FieldPreLoadType;
import com.solberix.plugin.conversation.type.FormatStyle;
import com.solberix.plugin.conversation.type.NumberUnit;
import com.solberix.plugin.dora.agent.bean.enums.DatasourceType;
import com.solberix.plugin.dora.agent.service.dataquery.tempsubject.DoraTempSubjectRegistry;
import com.solberix.plugin.dora.agent.service.dto.datacenter.BiCatalogSemanticConfigDTO;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Auto-bound service with no mutable state of its own; all persistence and caching go through the
 * injected collaborators.
 */
@AutoBind
public class SolbeRixCatalogSemanticConfigService implements BiCatalogSemanticConfigService {
    private final ConversationConfigService conversationConfigService;
    private final BiCatalogTablePreloadService tablePreloadService;
    private final BiCatalogCarrierSubjectService carrierSubjectService;
    private final BiCatalogStableSchemaAssembler schemaAssembler;
    /**
     * Holds temporary subjects built from catalog sources; each save clears the entries for the
     * changed datasource id.
     */
    private final DoraTempSubjectRegistry tempSubjectRegistry;
    /**
     * Stores metric field overrides keyed by datasource id; read by getConfig and written by
     * saveFieldConfig.
     */
    private final BiCatalogFieldConfigStore fieldConfigStore;

    /**
     * Looks up each collaborator as a bean from ConversationContext and delegates to the
     * package-private constructor.
     */
    public SolbeRixCatalogSemanticConfigService() {
        this(ConversationContext.getBean(ConversationConfigService.class),
                ConversationContext.getBean(BiCatalogTablePreloadService.class),
                ConversationContext.getBean(BiCatalogCarrierSubjectService.class),
                ConversationContext.getBean(BiCatalogStableSchemaAssembler.class),
                ConversationContext.getBean(DoraTempSubjectRegistry.class),
                ConversationContext.getBean(BiCatalogFieldConfigStore.class));
    }

    /**
     * Lets code in the same package pass collaborators in directly, without the context lookup.
     */
    SolbeRixCatalogSemanticConfigService(ConversationConfigService conversationConfigService,
                                      BiCatalogTablePreloadService tablePreloadService, BiCatalogCarrierSubjectService carrierSubjectService,
                                      BiCatalogStableSchemaAssembler schemaAssembler, DoraTempSubjectRegistry tempSubjectRegistry,
                                      BiCatalogFieldConfigStore fieldConfigStore) {
        this.conversationConfigService = conversationConfigService;
        this.tablePreloadService = tablePreloadService;
        this.carrierSubjectService = carrierSubjectService;
        this.schemaAssembler = schemaAssembler;
        this.tempSubjectRegistry = tempSubjectRegistry;
        this.fieldConfigStore = fieldConfigStore;
    }

    /**
     * Aliases come back null-safe as an empty list, and fieldConfigs holds one entry per metric
     * field of the authorized table, with stored overrides merged over defaults.
     */
    @Override
    public BiCatalogSemanticConfigDTO getConfig(String nodeId, UserAuthority userAuthority) {
        BiCatalogTableResourceDTO resource = tablePreloadService.getPublicResource(nodeId);
        SubjectSchemaBean schema = loadSchema(resource, userAuthority);
        List<TableAliasesDTO> aliases = conversationConfigService.getTableAliasesWithoutName(
                "DORA_BI_CATALOG_SUBJECT_ID", schema);
        return BiCatalogSemanticConfigDTO.builder().nodeId(nodeId)
                .datasourceId(resource.getDatasourceId()).schema(schema)
                .tableAliasesList(aliases == null ? Collections.emptyList() : aliases)
                .fieldConfigs(buildMetricFieldConfigs(schema, fieldConfigStore.getOverrides(resource.getDatasourceId())))
                .build();
    }

    /**
     * The aliases are normalized and validated before anything is written, so a bad request leaves
     * stored aliases unchanged; invalidation sits in a finally block so cached temporary subjects
     * are dropped even if the catalog table refresh throws.
     */
    @Override
    public void saveConfig(String nodeId, List<TableAliasesDTO> tableAliasesDTOs, UserAuthority userAuthority) {
        BiCatalogTableResourceDTO resource = tablePreloadService.getPublicResource(nodeId);
        SubjectSchemaBean schema = loadSchema(resource, userAuthority);
        List<TableAliasesDTO> aliases = normalizeAndValidate(schema, tableAliasesDTOs);
        conversationConfigService.configAliases("DORA_BI_CATALOG_SUBJECT_ID", aliases,
                Collections.emptyList());
        // Only the node's own datasource is refreshed and invalidated.
        Set<String> changedDatasourceIds = Collections.singleton(resource.getDatasourceId());
        try {
            tablePreloadService.updateCatalogTables(changedDatasourceIds);
        } finally {
            tempSubjectRegistry.invalidateBySourceIds(DatasourceType.BI_CATALOG_TABLE, changedDatasourceIds);
        }
    }

    /**
     * Normalizing runs before validation, so checks see deduplicated reference ids and the fixed
     * preload settings; any failed check throws before the store is touched.
     */
    @Override
    public void saveFieldConfig(String nodeId, PreLoadFieldConfigDTO fieldConfig, UserAuthority userAuthority) {
        BiCatalogTableResourceDTO resource = tablePreloadService.getPublicResource(nodeId);
        SubjectSchemaBean schema = loadSchema(resource, userAuthority);
        PreLoadFieldConfigDTO normalizedConfig = normalizeFieldConfig(fieldConfig);
        validateMetricFieldConfig(schema, resource.getDatasourceId(), normalizedConfig);
        fieldConfigStore.saveOverride(resource.getDatasourceId(), normalizedConfig);
        tempSubjectRegistry.invalidateBySourceIds(DatasourceType.BI_CATALOG_TABLE,
                Collections.singleton(resource.getDatasourceId()));
    }

    /**
     * A null authority is rejected before materializing; the schema is assembled only from this
     * one resource and its materialize result.
     */
    private SubjectSchemaBean loadSchema(BiCatalogTableResourceDTO resource, UserAuthority userAuthority) {
        if (userAuthority == null) {
            throw new IllegalArgumentException("User authority is required");
        }
        BiCatalogCarrierMaterializeResultDTO materializeResult = carrierSubjectService
                .materialize(Collections.singletonList(resource), userAuthority);
        SubjectSchemaBean schema = schemaAssembler.assemble(Collections.singletonList(resource), materializeResult);
        validateSchema(resource, schema);
        return schema;
    }

    /**
     * Throws SecurityException unless there is exactly one model whose id equals the datasource
     * id, holding exactly one table with that same id; later methods rely on this to read
     * getModels().get(0).getTables().get(0) without checks.
     */
    private void validateSchema(BiCatalogTableResourceDTO resource, SubjectSchemaBean schema) {
        if (schema == null || CollectionUtils.size(schema.getModels()) != 1) {
            throw new SecurityException("No authorized BI catalog schema is available");
        }
        SubjectModelSchemaBean model = schema.getModels().get(0);
        if (model == null || !StringUtils.equals(resource.getDatasourceId(), model.getModelId())
                || CollectionUtils.size(model.getTables()) != 1
                || !StringUtils.equals(resource.getDatasourceId(), model.getTables().get(0).getTableId())) {
            throw new SecurityException("Authorized BI catalog schema does not match requested node");
        }
    }

    /**
     * Builds one config per metric field in table order, using the stored override when one
     * matches the field id and a default otherwise. Example: fields m1 (metric), d1 (dimension),
     * m2 (metric) with one override for m2 give [default m1, override m2]. Overrides that are null
     * or have a blank field id are ignored, and a later override for the same id replaces an
     * earlier one.
     */
    private List<PreLoadFieldConfigDTO> buildMetricFieldConfigs(SubjectSchemaBean schema,
                                                                 List<PreLoadFieldConfigDTO> overrides) {
        Map<String, PreLoadFieldConfigDTO> overridesByField = new HashMap<>();
        for (PreLoadFieldConfigDTO config : CollectionUtils.emptyIfNull(overrides)) {
            if (config != null && StringUtils.isNotBlank(config.getFieldId())) {
                overridesByField.put(config.getFieldId(), config);
            }
        }
        TableSchemaBean table = schema.getModels().get(0).getTables().get(0);
        List<PreLoadFieldConfigDTO> fieldConfigs = new ArrayList<>();
        for (TableFieldDataBean field : CollectionUtils.emptyIfNull(table.getFields())) {
            if (field == null || field.getFieldType() != FieldType.Metric || field.getFieldData() == null
                    || field.getFieldData().getField() == null) {
                continue;
            }
            String fieldId = field.getFieldData().getField().getId();
            PreLoadFieldConfigDTO override = overridesByField.get(fieldId);
            fieldConfigs.add(override == null ? defaultMetricFieldConfig(table.getTableId(), fieldId) : override);
        }
        return fieldConfigs;
    }

    /**
     * The config's tableId must equal the datasource id, which is also the table id checked by
     * validateSchema.
     */
    private void validateMetricFieldConfig(SubjectSchemaBean schema, String datasourceId,
                                            PreLoadFieldConfigDTO fieldConfig) {
        if (fieldConfig == null || !StringUtils.equals(datasourceId, fieldConfig.getTableId())
                || StringUtils.isBlank(fieldConfig.getFieldId())) {
            throw new IllegalArgumentException("BI catalog field config, datasource tableId and fieldId are required");
        }
        MetricDataFormatDTO format = fieldConfig.getMetricDataFormat();
        if (format == null || format.getFormatStyle() == null || format.getNumberUnit() == null) {
            throw new IllegalArgumentException("BI catalog metric data format is incomplete");
        }
        // AUTO style requires precision exactly -1, matching the default config; other styles need
        // precision of 0 or more, so AUTO with precision 2 or a non-AUTO style with -1 is
        // rejected.
        if (format.getFormatStyle() == FormatStyle.AUTO) {
            if (format.getPrecision() != -1) {
                throw new IllegalArgumentException("AUTO metric format precision must be -1");
            }
        } else if (format.getPrecision() < 0) {
            throw new IllegalArgumentException("Metric format precision must not be negative");
        }
        TableSchemaBean table = schema.getModels().get(0).getTables().get(0);
        // The field id must belong to a Metric field of the authorized table; dimension or unknown
        // ids are rejected.
        boolean metricFieldExists = CollectionUtils.emptyIfNull(table.getFields()).stream()
                .anyMatch(field -> field != null && field.getFieldType() == FieldType.Metric
                        && field.getFieldData() != null && field.getFieldData().getField() != null
                        && StringUtils.equals(field.getFieldData().getField().getId(), fieldConfig.getFieldId()));
        if (!metricFieldExists) {
            throw new IllegalArgumentException("Unexpected BI catalog metric fieldId: " + fieldConfig.getFieldId());
        }
        validateIndexAttribute(table, fieldConfig.getIndexAttribute());
    }

    /**
     * A null attribute is allowed. Otherwise additiveType is required, and the field id map is
     * built before the additivity check, so repeated ids in the table fail even for
     * non-semi-additive metrics. Only SemiAdditive needs a non-empty non-additive dimension list,
     * a calculateType and valid references.
     */
    private void validateIndexAttribute(TableSchemaBean table, IndexAttributeDTO indexAttribute) {
        if (indexAttribute == null) {
            return;
        }
        if (indexAttribute.getAdditiveType() == null) {
            throw new IllegalArgumentException("BI catalog metric additiveType is required");
        }
        Map<String, FieldType> fieldTypes = new HashMap<>();
        for (TableFieldDataBean field : CollectionUtils.emptyIfNull(table.getFields())) {
            if (field == null || field.getFieldData() == null || field.getFieldData().getField() == null) {
                continue;
            }
            String fieldId = field.getFieldData().getField().getId();
            // put returns the type already stored under the id, so a non-null result means the id
            // was seen before.
            if (fieldTypes.put(fieldId, field.getFieldType()) != null) {
                throw new IllegalArgumentException("Duplicate BI catalog stable fieldId: " + fieldId);
            }
        }
        if (indexAttribute.getAdditiveType() != AdditiveType.SemiAdditive) {
            return;
        }
        if (CollectionUtils.isEmpty(indexAttribute.getNonAdditiveDimension())) {
            throw new IllegalArgumentException("BI catalog semi-additive metric requires a non-additive dimension");
        }
        if (indexAttribute.getCalculateType() == null) {
            throw new IllegalArgumentException("BI catalog semi-additive metric calculateType is required");
        }
        validateReferenceFields(fieldTypes, indexAttribute.getNonAdditiveDimension());
        // Window partition fields may be null or empty; an empty list passes.
        validateReferenceFields(fieldTypes, indexAttribute.getWindowPartitionFields());
    }

    /**
     * An id missing from the map yields a null type and is rejected like any type other than
     * Dimension or Date.
     */
    private void validateReferenceFields(Map<String, FieldType> fieldTypes, List<String> fieldIds) {
        for (String fieldId : CollectionUtils.emptyIfNull(fieldIds)) {
            FieldType fieldType = fieldTypes.get(fieldId);
            if (fieldType != FieldType.Dimension && fieldType != FieldType.Date) {
                throw new IllegalArgumentException("Unexpected BI catalog metric reference fieldId: " + fieldId);
            }
        }
    }

    /**
     * Keeps only table id, field id, format and index attribute from the request; preload type
     * LIMIT, the limit 50 and the boolean flags are forced to the same values as the defaults. A
     * null config stays null so validation rejects it.
     */
    private PreLoadFieldConfigDTO normalizeFieldConfig(PreLoadFieldConfigDTO fieldConfig) {
        if (fieldConfig == null) {
            return null;
        }
        return new PreLoadFieldConfigDTO(fieldConfig.getTableId(), fieldConfig.getFieldId(),
                FieldPreLoadType.LIMIT, false, 50, fieldConfig.getMetricDataFormat(), false, false,
                normalizeIndexAttribute(fieldConfig.getIndexAttribute()));
    }

    /**
     * For any additive type other than SemiAdditive, reference lists are emptied and calculateType
     * dropped. For SemiAdditive, both lists are deduplicated in order, e.g. [d1, d2, d1] becomes
     * [d1, d2].
     */
    private IndexAttributeDTO normalizeIndexAttribute(IndexAttributeDTO indexAttribute) {
        if (indexAttribute == null) {
            return null;
        }
        if (indexAttribute.getAdditiveType() != AdditiveType.SemiAdditive) {
            return new IndexAttributeDTO(indexAttribute.getAdditiveType(), Collections.emptyList(),
                    Collections.emptyList(), null);
        }
        return new IndexAttributeDTO(indexAttribute.getAdditiveType(),
                deduplicateFieldIds(indexAttribute.getNonAdditiveDimension()),
                deduplicateFieldIds(indexAttribute.getWindowPartitionFields()), indexAttribute.getCalculateType());
    }

    /**
     * A null list gives an empty list; LinkedHashSet keeps first occurrences in their original
     * order.
     */
    private List<String> deduplicateFieldIds(List<String> fieldIds) {
        return new ArrayList<>(new LinkedHashSet<>(CollectionUtils.emptyIfNull(fieldIds)));
    }

    /**
     * Default used when no override exists: AUTO style, precision -1, no unit, empty suffix, no
     * thousand separator or header percent, and no index attribute.
     */
    private PreLoadFieldConfigDTO defaultMetricFieldConfig(String tableId, String fieldId) {
        MetricDataFormatDTO format = new MetricDataFormatDTO();
        format.setFormatStyle(FormatStyle.AUTO);
        format.setSuffix("");
        format.setPrecision(-1);
        format.setNumberUnit(NumberUnit.NONE);
        format.setThousandSeparator(false);
        format.setShowHeaderPercent(false);
        return new PreLoadFieldConfigDTO(tableId, fieldId, FieldPreLoadType.LIMIT, false, 50, format, false,
                false, null);
    }

    /**
     * A null or empty request is saved as one empty alias entry for the table, which clears its
     * aliases. Otherwise the request must hold exactly one non-null entry for this table's id. The
     * caller's entry is changed in place: its table name is replaced from the schema, then
     * normalized and validated.
     */
    private List<TableAliasesDTO> normalizeAndValidate(SubjectSchemaBean schema,
                                                       List<TableAliasesDTO> requestedAliases) {
        TableSchemaBean table = schema.getModels().get(0).getTables().get(0);
        if (CollectionUtils.isEmpty(requestedAliases)) {
            return Collections.singletonList(emptyTableAliases(table));
        }
        if (requestedAliases.size() != 1 || requestedAliases.get(0) == null
                || !StringUtils.equals(table.getTableId(), requestedAliases.get(0).getTableId())) {
            throw new IllegalArgumentException("BI catalog aliases must contain only the requested table");
        }
        TableAliasesDTO aliases = requestedAliases.get(0);
        aliases.setTableName(table.getTableName());
        normalizeTableAliases(aliases);
        validateFields(table, aliases);
        return Collections.singletonList(aliases);
    }

    private TableAliasesDTO emptyTableAliases(TableSchemaBean table) {
        return new TableAliasesDTO(table.getTableId(), table.getTableName(), false,
                new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    }

    /**
     * Null globals become false and null lists become new mutable lists. This must run before
     * validateFields, which iterates the lists and reads field ids without null checks.
     */
    private void normalizeTableAliases(TableAliasesDTO aliases) {
        aliases.setGlobal(Boolean.TRUE.equals(aliases.getGlobal()));
        aliases.setAliases(emptyIfNull(aliases.getAliases()));
        aliases.setFieldAliases(emptyIfNull(aliases.getFieldAliases()));
        aliases.setDimensionEnumAliases(emptyIfNull(aliases.getDimensionEnumAliases()));
        aliases.getFieldAliases().forEach(field -> {
            if (field == null || StringUtils.isBlank(field.getFieldId())) {
                throw new IllegalArgumentException("BI catalog field alias fieldId is required");
            }
            field.setGlobal(Boolean.TRUE.equals(field.getGlobal()));
            field.setAliases(emptyIfNull(field.getAliases()));
        });
        aliases.getDimensionEnumAliases().forEach(enumAliases -> {
            if (enumAliases == null || StringUtils.isBlank(enumAliases.getFieldId())
                    || StringUtils.isBlank(enumAliases.getDimensionEnum())) {
                throw new IllegalArgumentException("BI catalog enum alias fieldId and value are required");
            }
            enumAliases.setGlobal(Boolean.TRUE.equals(enumAliases.getGlobal()));
            enumAliases.setEnumAliases(emptyIfNull(enumAliases.getEnumAliases()));
        });
    }

    /**
     * Collects every field id of the table, whatever its type, for the final membership check.
     */
    private void validateFields(TableSchemaBean table, TableAliasesDTO aliases) {
        Set<String> fieldIds = CollectionUtils.emptyIfNull(table.getFields()).stream()
                .map(TableFieldDataBean::getFieldData)
                .filter(fieldData -> fieldData != null && fieldData.getField() != null)
                .map(fieldData -> fieldData.getField().getId())
                .collect(Collectors.toSet());
        Set<String> configuredFieldIds = new HashSet<>();
        // Each field may have at most one field alias entry; a repeated id throws.
        for (FieldAliasesDTO fieldAliases : aliases.getFieldAliases()) {
            if (!configuredFieldIds.add(fieldAliases.getFieldId())) {
                throw new IllegalArgumentException(
                        "Duplicate BI catalog field alias fieldId: " + fieldAliases.getFieldId());
            }
        }
        Set<String> enumAliasKeys = new HashSet<>();
        for (DimensionEnumAliasesDTO enumAliases : aliases.getDimensionEnumAliases()) {
            // Enum entries add their field id only for the existence check, so one field may hold
            // several enum values and may also have a field alias entry.
            configuredFieldIds.add(enumAliases.getFieldId());
            // Field id and enum value joined by a NUL separator form the uniqueness key
            String enumAliasKey = enumAliases.getFieldId() + "\0" + enumAliases.getDimensionEnum();
            if (!enumAliasKeys.add(enumAliasKey)) {
                throw new IllegalArgumentException("Duplicate BI catalog enum alias value");
            }
        }
        if (!fieldIds.containsAll(configuredFieldIds)) {
            // After removing known ids, the set holds only the unknown ones for the message: table
            // fields {a, b} and configured {a, c} report [c].
            configuredFieldIds.removeAll(fieldIds);
            throw new IllegalArgumentException("Unexpected BI catalog alias fieldIds: " + configuredFieldIds);
        }
    }

    /**
     * A null list becomes a new mutable ArrayList, so the stored DTO ends up with a list that can
     * be added to.
     */
    private <T> List<T> emptyIfNull(List<T> values) {
        return values == null ? new ArrayList<>() : values;
    }
}
