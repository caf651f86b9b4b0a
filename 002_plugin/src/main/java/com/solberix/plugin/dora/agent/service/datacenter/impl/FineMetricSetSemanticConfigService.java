package com.solberix.plugin.dora.agent.service.datacenter.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.schema.FieldType;
import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.Conditional;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.context.MetricSetCondition;
import com.solberix.plugin.conversation.dto.DimensionEnumAliasesDTO;
import com.solberix.plugin.conversation.dto.FieldAliasesDTO;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.dto.TableAliasesDTO;
import com.solberix.plugin.conversation.dto.preload.MetricDataFormatDTO;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.type.FieldPreLoadType;
import com.solberix.plugin.conversation.type.FormatStyle;
import com.solberix.plugin.conversation.type.NumberUnit;
import com.solberix.plugin.dora.agent.bean.enums.DatasourceType;
import com.solberix.plugin.dora.agent.service.datacenter.MetricSetSemanticConfigService;
import com.solberix.plugin.dora.agent.service.dataquery.tempsubject.DoraTempSubjectRegistry;
import com.solberix.plugin.dora.agent.service.dataquery.tempsubject.metricset.MetricSetFieldConfigStore;
import com.solberix.plugin.dora.agent.service.dataquery.tempsubject.metricset.MetricSetNoAuthorityException;
import com.solberix.plugin.dora.agent.service.dataquery.tempsubject.metricset.MetricSetPreloadService;
import com.solberix.plugin.dora.agent.service.dataquery.tempsubject.metricset.MetricSetSubjectSchemaBuilder;
import com.solberix.plugin.dora.agent.service.dataquery.tempsubject.metricset.MetricSetTempSubjectService;
import com.solberix.plugin.dora.agent.service.dto.datacenter.MetricSetSemanticConfigDTO;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * MetricSet semantic configuration service backed by the normal AI configuration API.
 */
@AutoBind
@Conditional(MetricSetCondition.class)
public class FineMetricSetSemanticConfigService implements MetricSetSemanticConfigService {

    private final ConversationConfigService conversationConfigService;
    private final MetricSetSubjectSchemaBuilder schemaBuilder;
    private final MetricSetPreloadService preloadService;
    private final DoraTempSubjectRegistry tempSubjectRegistry;
    private final MetricSetFieldConfigStore fieldConfigStore;

    public FineMetricSetSemanticConfigService() {
        this(ConversationContext.getBean(ConversationConfigService.class),
                ConversationContext.getBean(MetricSetSubjectSchemaBuilder.class),
                ConversationContext.getBean(MetricSetPreloadService.class),
                ConversationContext.getBean(DoraTempSubjectRegistry.class),
                ConversationContext.getBean(MetricSetFieldConfigStore.class));
    }

    FineMetricSetSemanticConfigService(ConversationConfigService conversationConfigService,
                                       MetricSetSubjectSchemaBuilder schemaBuilder,
                                       MetricSetPreloadService preloadService,
                                       DoraTempSubjectRegistry tempSubjectRegistry,
                                       MetricSetFieldConfigStore fieldConfigStore) {
        this.conversationConfigService = conversationConfigService;
        this.schemaBuilder = schemaBuilder;
        this.preloadService = preloadService;
        this.tempSubjectRegistry = tempSubjectRegistry;
        this.fieldConfigStore = fieldConfigStore;
    }

    @Override
    public MetricSetSemanticConfigDTO getConfig(String metricSetId, UserAuthority userAuthority) {
        SubjectSchemaBean schema = loadMetricSetSchema(metricSetId, userAuthority);
        return MetricSetSemanticConfigDTO.builder()
                .metricSetId(metricSetId)
                .tableAliasesList(conversationConfigService.getTableAliasesWithoutName(
                        "DORA_METRIC_SET_SUBJECT_ID", schema))
                .fieldConfigs(buildMetricFieldConfigs(schema, fieldConfigStore.getOverrides(metricSetId)))
                .dimensionEnumFields(buildDimensionEnumFields(schema))
                .build();
    }

    @Override
    public List<PreLoadFieldConfigDTO> getFieldConfigs(String metricSetId, UserAuthority userAuthority) {
        SubjectSchemaBean schema = loadMetricSetSchema(metricSetId, userAuthority);
        return buildMetricFieldConfigs(schema, fieldConfigStore.getOverrides(metricSetId));
    }

    @Override
    public void saveConfig(String metricSetId, List<TableAliasesDTO> tableAliasesDTOs, UserAuthority userAuthority) {
        SubjectSchemaBean schema = loadMetricSetSchema(metricSetId, userAuthority);
        List<TableAliasesDTO> normalizedAliases = normalizeAndValidate(schema, tableAliasesDTOs);
        conversationConfigService.configAliases("DORA_METRIC_SET_SUBJECT_ID", normalizedAliases, Collections.emptyList());
        refreshMetricSetAliases(metricSetId);
    }

    @Override
    public void exportAliases(String metricSetId, OutputStream outputStream, UserAuthority userAuthority) {
        if (outputStream == null) {
            throw new IllegalArgumentException("outputStream is required");
        }
        SubjectSchemaBean schema = loadMetricSetSchema(metricSetId, userAuthority);
        conversationConfigService.exportAliases(outputStream, schema);
    }

    @Override
    public void importAliases(String metricSetId, String attachmentId, UserAuthority userAuthority) {
        if (StringUtils.isBlank(attachmentId)) {
            throw new IllegalArgumentException("attachmentId is required");
        }
        SubjectSchemaBean schema = loadMetricSetSchema(metricSetId, userAuthority);
        conversationConfigService.uploadAliases("DORA_METRIC_SET_SUBJECT_ID", attachmentId, schema);
        refreshMetricSetAliases(metricSetId);
    }

    @Override
    public void saveFieldConfig(String metricSetId, PreLoadFieldConfigDTO fieldConfig, UserAuthority userAuthority) {
        SubjectSchemaBean schema = loadMetricSetSchema(metricSetId, userAuthority);
        validateMetricFieldConfig(schema, fieldConfig);
        fieldConfigStore.saveOverride(metricSetId, normalizeFieldConfig(fieldConfig));
        tempSubjectRegistry.invalidateBySourceIds(DatasourceType.METRIC_SET, Collections.singleton(metricSetId));
    }

    private void refreshMetricSetAliases(String metricSetId) {
        Set<String> changedMetricSetIds = Collections.singleton(metricSetId);
        try {
            preloadService.updateMetricSets(changedMetricSetIds);
        } finally {
            tempSubjectRegistry.invalidateBySourceIds(DatasourceType.METRIC_SET, changedMetricSetIds);
        }
    }

    private SubjectSchemaBean loadMetricSetSchema(String metricSetId, UserAuthority userAuthority) {
        if (StringUtils.isBlank(metricSetId)) {
            throw new IllegalArgumentException("metricSetId is required");
        }
        try {
            MetricSetTempSubjectService.MetricSetRef ref = new MetricSetTempSubjectService.MetricSetRef(metricSetId,
                    metricSetId, metricSetId);
            SubjectSchemaBean schema = schemaBuilder.buildStableSubjectSchema(Collections.singletonList(ref), userAuthority);
            if (CollectionUtils.isEmpty(schema.getModels())
                    || !StringUtils.equals(metricSetId, schema.getModels().get(0).getModelId())) {
                throw new IllegalStateException("MetricSet schema is unavailable: " + metricSetId);
            }
            return schema;
        } catch (MetricSetNoAuthorityException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Failed to load MetricSet schema: " + metricSetId, e);
        }
    }

    private List<TableAliasesDTO> normalizeAndValidate(SubjectSchemaBean schema,
                                                       List<TableAliasesDTO> requestedAliases) {
        SubjectModelSchemaBean model = schema.getModels().get(0);
        Map<String, TableSchemaBean> tablesById = model.getTables().stream()
                .collect(Collectors.toMap(TableSchemaBean::getTableId, table -> table,
                        (left, right) -> left, LinkedHashMap::new));
        Map<String, TableAliasesDTO> requestedByTableId = new HashMap<>();
        if (CollectionUtils.isNotEmpty(requestedAliases)) {
            for (TableAliasesDTO aliases : requestedAliases) {
                if (aliases == null || StringUtils.isBlank(aliases.getTableId())) {
                    throw new IllegalArgumentException("MetricSet alias tableId is required");
                }
                if (requestedByTableId.put(aliases.getTableId(), aliases) != null) {
                    throw new IllegalArgumentException("Duplicate MetricSet alias tableId: " + aliases.getTableId());
                }
            }
        }
        if (!tablesById.keySet().containsAll(requestedByTableId.keySet())) {
            Set<String> unexpectedTableIds = new HashSet<>(requestedByTableId.keySet());
            unexpectedTableIds.removeAll(tablesById.keySet());
            throw new IllegalArgumentException("Unexpected MetricSet alias tableIds: " + unexpectedTableIds);
        }
        List<TableAliasesDTO> result = new ArrayList<>();
        for (TableSchemaBean table : tablesById.values()) {
            TableAliasesDTO aliases = requestedByTableId.get(table.getTableId());
            if (aliases == null) {
                aliases = emptyTableAliases(table);
            } else {
                normalizeTableAliases(aliases);
                validateFields(table, aliases);
            }
            result.add(aliases);
        }
        return result;
    }

    private List<PreLoadFieldConfigDTO> buildMetricFieldConfigs(SubjectSchemaBean schema,
                                                                List<PreLoadFieldConfigDTO> overrides) {
        Map<String, PreLoadFieldConfigDTO> overridesByField = CollectionUtils.emptyIfNull(overrides).stream()
                .filter(config -> config != null && StringUtils.isNotBlank(config.getTableId())
                        && StringUtils.isNotBlank(config.getFieldId()))
                .collect(Collectors.toMap(config -> fieldKey(config.getTableId(), config.getFieldId()), config -> config,
                        (left, right) -> right));
        List<PreLoadFieldConfigDTO> fieldConfigs = new ArrayList<>();
        for (TableSchemaBean table : schema.getModels().get(0).getTables()) {
            for (TableFieldDataBean field : CollectionUtils.emptyIfNull(table.getFields())) {
                if (field == null || field.getFieldType() != FieldType.Metric || field.getFieldData() == null
                        || field.getFieldData().getField() == null) {
                    continue;
                }
                String fieldId = field.getFieldData().getField().getId();
                PreLoadFieldConfigDTO override = overridesByField.get(fieldKey(table.getTableId(), fieldId));
                fieldConfigs.add(override == null ? defaultMetricFieldConfig(table.getTableId(), fieldId) : override);
            }
        }
        return fieldConfigs;
    }

    private List<TableFieldDataBean> buildDimensionEnumFields(SubjectSchemaBean schema) {
        return schema.getModels().stream()
                .flatMap(model -> model.getTables().stream())
                .flatMap(table -> table.getFields().stream())
                .filter(field -> field.getFieldType() == FieldType.Dimension)
                .collect(Collectors.toList());
    }

    private void validateMetricFieldConfig(SubjectSchemaBean schema, PreLoadFieldConfigDTO fieldConfig) {
        if (fieldConfig == null || StringUtils.isBlank(fieldConfig.getTableId())
                || StringUtils.isBlank(fieldConfig.getFieldId())) {
            throw new IllegalArgumentException("MetricSet field config, tableId and fieldId are required");
        }
        MetricDataFormatDTO format = fieldConfig.getMetricDataFormat();
        if (format == null || format.getFormatStyle() == null || format.getNumberUnit() == null) {
            throw new IllegalArgumentException("MetricSet metric data format is incomplete");
        }
        if (format.getFormatStyle() == FormatStyle.AUTO) {
            if (format.getPrecision() != -1) {
                throw new IllegalArgumentException("AUTO metric format precision must be -1");
            }
        } else if (format.getPrecision() < 0) {
            throw new IllegalArgumentException("Metric format precision must not be negative");
        }
        TableSchemaBean table = schema.getModels().get(0).getTables().stream()
                .filter(candidate -> StringUtils.equals(candidate.getTableId(), fieldConfig.getTableId()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unexpected MetricSet field config tableId: " + fieldConfig.getTableId()));
        boolean metricFieldExists = CollectionUtils.emptyIfNull(table.getFields()).stream()
                .anyMatch(field -> field != null
                        && field.getFieldType() == FieldType.Metric
                        && field.getFieldData() != null
                        && field.getFieldData().getField() != null
                        && StringUtils.equals(field.getFieldData().getField().getId(), fieldConfig.getFieldId()));
        if (!metricFieldExists) {
            throw new IllegalArgumentException("Unexpected MetricSet metric fieldId: " + fieldConfig.getFieldId());
        }
    }

    private PreLoadFieldConfigDTO normalizeFieldConfig(PreLoadFieldConfigDTO fieldConfig) {
        return new PreLoadFieldConfigDTO(
                fieldConfig.getTableId(),
                fieldConfig.getFieldId(),
                FieldPreLoadType.LIMIT,
                false,
                50,
                fieldConfig.getMetricDataFormat(),
                false, false, null);
    }

    private PreLoadFieldConfigDTO defaultMetricFieldConfig(String tableId, String fieldId) {
        MetricDataFormatDTO format = new MetricDataFormatDTO();
        format.setFormatStyle(FormatStyle.AUTO);
        format.setSuffix("");
        format.setPrecision(-1);
        format.setNumberUnit(NumberUnit.NONE);
        format.setThousandSeparator(false);
        format.setShowHeaderPercent(false);
        return new PreLoadFieldConfigDTO(
                tableId,
                fieldId,
                FieldPreLoadType.LIMIT,
                false,
                50,
                format,
                false, false, null);
    }

    private String fieldKey(String tableId, String fieldId) {
        return tableId + '\u0000' + fieldId;
    }

    private TableAliasesDTO emptyTableAliases(TableSchemaBean table) {
        return new TableAliasesDTO(table.getTableId(), table.getTableName(), false,
                new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    }

    private void normalizeTableAliases(TableAliasesDTO aliases) {
        aliases.setGlobal(Boolean.TRUE.equals(aliases.getGlobal()));
        aliases.setAliases(emptyIfNull(aliases.getAliases()));
        aliases.setFieldAliases(emptyIfNull(aliases.getFieldAliases()));
        aliases.setDimensionEnumAliases(emptyIfNull(aliases.getDimensionEnumAliases()));
        aliases.getFieldAliases().forEach(field -> {
            if (field == null || StringUtils.isBlank(field.getFieldId())) {
                throw new IllegalArgumentException("MetricSet field alias fieldId is required");
            }
            field.setGlobal(Boolean.TRUE.equals(field.getGlobal()));
            field.setAliases(emptyIfNull(field.getAliases()));
        });
        aliases.getDimensionEnumAliases().forEach(enumAliases -> {
            if (enumAliases == null || StringUtils.isBlank(enumAliases.getFieldId())
                    || StringUtils.isBlank(enumAliases.getDimensionEnum())) {
                throw new IllegalArgumentException("MetricSet enum alias fieldId and value are required");
            }
            enumAliases.setGlobal(Boolean.TRUE.equals(enumAliases.getGlobal()));
            enumAliases.setEnumAliases(emptyIfNull(enumAliases.getEnumAliases()));
        });
    }

    private void validateFields(TableSchemaBean table, TableAliasesDTO aliases) {
        Set<String> fieldIds = CollectionUtils.emptyIfNull(table.getFields()).stream()
                .map(TableFieldDataBean::getFieldData)
                .filter(fieldData -> fieldData != null && fieldData.getField() != null)
                .map(fieldData -> fieldData.getField().getId())
                .collect(Collectors.toSet());
        Set<String> configuredFieldIds = new HashSet<>();
        for (FieldAliasesDTO fieldAliases : aliases.getFieldAliases()) {
            if (!configuredFieldIds.add(fieldAliases.getFieldId())) {
                throw new IllegalArgumentException("Duplicate MetricSet field alias fieldId: " + fieldAliases.getFieldId());
            }
        }
        Set<String> enumAliasKeys = new HashSet<>();
        for (DimensionEnumAliasesDTO enumAliases : aliases.getDimensionEnumAliases()) {
            configuredFieldIds.add(enumAliases.getFieldId());
            String enumAliasKey = enumAliases.getFieldId() + '\u0000' + enumAliases.getDimensionEnum();
            if (!enumAliasKeys.add(enumAliasKey)) {
                throw new IllegalArgumentException("Duplicate MetricSet enum alias value");
            }
        }
        if (!fieldIds.containsAll(configuredFieldIds)) {
            configuredFieldIds.removeAll(fieldIds);
            throw new IllegalArgumentException("Unexpected MetricSet alias fieldIds: " + configuredFieldIds);
        }
    }

    private <T> List<T> emptyIfNull(List<T> values) {
        return values == null ? new ArrayList<>() : values;
    }
}
