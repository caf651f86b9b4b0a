package com.solberix.plugin.conversation.mapper;

import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.ai.base.mapper.FieldParseInfo;
import com.solberix.plugin.ai.base.mapper.ParserContext;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.AnalysisBehaviour;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.intent.base.TimeUnitType;
import com.solberix.plugin.ai.base.schema.FieldSymbols;
import com.solberix.plugin.ai.base.schema.FieldType;
import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldData;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.bean.preload.MetricDataFormatBean;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.dto.preload.IndexAttributeDTO;
import com.solberix.plugin.conversation.exception.ColumnNotFoundException;
import com.solberix.plugin.conversation.exception.TableNotFoundException;
import com.solberix.plugin.conversation.util.DateTimeUtil;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class FineParserContext implements ParserContext {

    private final Intention intention;

    private final Map<String, Map<String, FieldParseInfo>> fieldMap;

    private final Map<String, Map<String, IndexAttributeDTO>> runtimeIndexAttributes;

    /**
     * intention status
     */
    private final IntentionStatus status;

    /**
     * behaviours attached to specific dimensions, looked up by table name and field name
     */
    private final List<AttachDimensionBehaviour> attachDimensionBehaviours;

    private final List<AttachTimeUnitBehaviour> attachTimeUnitBehaviours;

    private final Map<String, String> modelIdTransferMap = new HashMap<>();

    private Locale locale;

    private boolean isDcIntention;

    public FineParserContext(Intention intention, SubjectSchemaBean subjectSchemaBean, String modelId,
                             IntentionStatus status, Map<String, MetricDataFormatBean> metricDataFormatBeans, Locale locale) {
        this(intention, subjectSchemaBean, modelId, status, metricDataFormatBeans,
                Collections.emptyList(), locale);
    }

    public FineParserContext(Intention intention, SubjectSchemaBean subjectSchemaBean, String modelId,
                             IntentionStatus status, Map<String, MetricDataFormatBean> metricDataFormatBeans,
                             List<PreLoadFieldConfigDTO> runtimeIndexAttributeOverrides, Locale locale) {
        this.intention = intention;
        Map<String, Map<String, IndexAttributeDTO>> indexAttributes = new HashMap<>();
        this.fieldMap = initFieldMap(subjectSchemaBean, modelId, metricDataFormatBeans,
                runtimeIndexAttributeOverrides, indexAttributes);
        this.runtimeIndexAttributes = immutableNestedMap(indexAttributes);
        this.status = status;
        this.attachDimensionBehaviours = new ArrayList<>();
        this.attachTimeUnitBehaviours = new ArrayList<>();
        initModelIdTransferMap(subjectSchemaBean, modelId);
        this.isDcIntention = ConversationSubjectUtil.isDCSubjectId(subjectSchemaBean.getSubjectId());
        this.locale = locale;
    }

    private FineParserContext(Intention intention, Map<String, Map<String, FieldParseInfo>> fieldMap,
                              IntentionStatus status, List<AttachDimensionBehaviour> attachDimensionBehaviours,
                              Map<String, String> modelIdTransferMap,
                              Map<String, Map<String, IndexAttributeDTO>> runtimeIndexAttributes,
                              Locale locale) {
        this.intention = intention;
        this.fieldMap = fieldMap;
        this.runtimeIndexAttributes = runtimeIndexAttributes;
        this.status = status;
        this.attachDimensionBehaviours = attachDimensionBehaviours;
        this.attachTimeUnitBehaviours = new ArrayList<>();
        this.modelIdTransferMap.putAll(modelIdTransferMap);
        this.locale = locale;
    }

    private Map<String, Map<String, FieldParseInfo>> initFieldMap(SubjectSchemaBean subjectSchemaBean, String modelId,
                                                                  Map<String, MetricDataFormatBean> metricDataFormatBeans,
                                                                  List<PreLoadFieldConfigDTO> runtimeIndexAttributeOverrides,
                                                                  Map<String, Map<String, IndexAttributeDTO>> runtimeIndexAttributes) {
        SubjectModelSchemaBean subjectModelSchemaBean = subjectSchemaBean.getModels().stream()
                .filter(m -> StringUtils.equals(modelId, m.getModelId()))
                .findAny().orElseThrow(() -> new RuntimeException("model id not found: " + modelId));
        List<TableSchemaBean> tables = subjectModelSchemaBean.getTables();
        Map<String, IndexAttributeDTO> overridesByField = indexRuntimeAttributes(tables, runtimeIndexAttributeOverrides);
        Map<String, Map<String, FieldParseInfo>> fieldMap = new HashMap<>();

        for (TableSchemaBean table : tables) {
            Map<String, FieldParseInfo> fieldDataMap = new HashMap<>();
            Map<String, IndexAttributeDTO> tableIndexAttributes = new HashMap<>();
            List<TableFieldDataBean> fields = table.getFields();
            for (TableFieldDataBean field : fields) {
                TableFieldData fieldData = field.getFieldData();
                TableFieldInfo tableFieldInfo = fieldData.getField();
                FieldSymbols fieldSymbols = field.getFieldSymbols() == null ? new FieldSymbols() : field.getFieldSymbols().clone();
                IndexAttributeDTO indexAttribute = overridesByField.get(fieldKey(table.getTableId(), tableFieldInfo.getId()));
                if (indexAttribute != null) {
                    if (indexAttribute.getAdditiveType() == null) {
                        throw new IllegalArgumentException("Runtime metric additiveType is required: " + tableFieldInfo.getId());
                    }
                    fieldSymbols.setAdditiveType(indexAttribute.getAdditiveType());
                    tableIndexAttributes.put(tableFieldInfo.getName(), indexAttribute);
                }
                fieldSymbols.setIsDateTime(isDateTimeDimension(field));
                FineFieldParseInfo parseInfo = new FineFieldParseInfo(tableFieldInfo,
                        metricDataFormatBeans.get(tableFieldInfo.getId()), fieldSymbols);
                fieldDataMap.put(tableFieldInfo.getName(), parseInfo);
            }
            fieldMap.put(table.getTableName(), fieldDataMap);
            if (!tableIndexAttributes.isEmpty()) {
                runtimeIndexAttributes.put(table.getTableName(), tableIndexAttributes);
            }
        }
        return fieldMap;
    }

    private Map<String, IndexAttributeDTO> indexRuntimeAttributes(List<TableSchemaBean> tables,
                                                                  List<PreLoadFieldConfigDTO> runtimeIndexAttributeOverrides) {
        if (runtimeIndexAttributeOverrides == null || runtimeIndexAttributeOverrides.isEmpty()) {
            return Collections.emptyMap();
        }
        List<String> tableIds = tables.stream().map(TableSchemaBean::getTableId).collect(Collectors.toList());
        Map<String, IndexAttributeDTO> result = new HashMap<>();
        for (PreLoadFieldConfigDTO config : runtimeIndexAttributeOverrides) {
            if (config == null || config.getIndexAttribute() == null || !tableIds.contains(config.getTableId())) {
                continue;
            }
            String key = fieldKey(config.getTableId(), config.getFieldId());
            if (result.put(key, copyIndexAttribute(config.getIndexAttribute())) != null) {
                throw new IllegalArgumentException("Duplicate runtime metric attribute: " + config.getFieldId());
            }
        }
        return result;
    }

    private IndexAttributeDTO copyIndexAttribute(IndexAttributeDTO source) {
        return new IndexAttributeDTO(source.getAdditiveType(), immutableList(source.getNonAdditiveDimension()),
                immutableList(source.getWindowPartitionFields()), source.getCalculateType());
    }

    private List<String> immutableList(List<String> values) {
        return values == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(values));
    }

    private Map<String, Map<String, IndexAttributeDTO>> immutableNestedMap(Map<String, Map<String, IndexAttributeDTO>> source) {
        Map<String, Map<String, IndexAttributeDTO>> result = new HashMap<>();
        for (Map.Entry<String, Map<String, IndexAttributeDTO>> entry : source.entrySet()) {
            result.put(entry.getKey(), Collections.unmodifiableMap(new HashMap<>(entry.getValue())));
        }
        return Collections.unmodifiableMap(result);
    }

    private String fieldKey(String tableId, String fieldId) {
        return tableId + '\u0000' + fieldId;
    }

    private void initModelIdTransferMap(SubjectSchemaBean subjectSchemaBean, String modelId) {
        for (SubjectModelSchemaBean model : subjectSchemaBean.getModels()) {
            if (StringUtils.equals(modelId, model.getModelId())) {
                if (model.needsModelIdTransfer()) {
                    for (TableSchemaBean table : model.getTables()) {
                        modelIdTransferMap.put(table.getTableName(), model.getTransferModelId());
                    }
                }
            }
        }
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    @Override
    public Intention intention() {
        return intention;
    }

    @Override
    public Collection<TableFieldInfo> fieldInfos(String tableName) {
        return fieldMap.get(tableName).values().stream().map(FieldParseInfo::getTableFieldInfo).collect(Collectors.toList());
    }

    @Override
    public TableFieldInfo getFieldInfo(String tableName, String fieldName) {
        // table
        Map<String, FieldParseInfo> fieldParseInfoMap = fieldMap.get(tableName);
        if (fieldParseInfoMap == null) {
            throw new TableNotFoundException(tableName);
        }
        // field
        return Optional.ofNullable(fieldParseInfoMap.get(fieldName)).orElseThrow(() -> new ColumnNotFoundException(fieldName)).getTableFieldInfo();
    }

    @Override
    public TableFieldInfo getFieldInfo(String fieldId) {
        return fieldMap.values()
                .stream()
                .flatMap(v -> v.values().stream())
                .filter(f -> f.getTableFieldInfo().getId().equals(fieldId))
                .findFirst()
                .map(FieldParseInfo::getTableFieldInfo)
                .orElse(null);
    }

    @Override
    public FieldParseInfo getFieldParseInfo(String tableName, String fieldName) {
        // table
        Map<String, FieldParseInfo> fieldParseInfoMap = fieldMap.get(tableName);
        if (fieldParseInfoMap == null) {
            throw new TableNotFoundException(tableName);
        }
        // field
        return Optional.ofNullable(fieldParseInfoMap.get(fieldName)).orElseThrow(() -> new ColumnNotFoundException(fieldName));
    }

    @Override
    public IndexAttributeDTO getRuntimeIndexAttribute(String tableName, String fieldName) {
        Map<String, IndexAttributeDTO> attributes = runtimeIndexAttributes.get(tableName);
        return attributes == null ? null : attributes.get(fieldName);
    }

    @Override
    public String getTransferModelId(String tableName) {
        return modelIdTransferMap.get(tableName);
    }

    @Override
    @Deprecated
    public String getDCTransferTableId(String tableName) {
        return getTransferModelId(tableName);
    }

    @Override
    public IntentionStatus intentionStatus() {
        return status;
    }

    @Override
    public List<AnalysisBehaviour> getAttachDimensionBehaviours(String tableName, String fieldName) {
        return attachDimensionBehaviours.stream()
                .filter(b -> StringUtils.equals(b.getDimensionTableName(), tableName) && StringUtils.equals(b.getDimensionName(), fieldName))
                .map(AttachDimensionBehaviour::getAnalysisBehaviour)
                .collect(Collectors.toList());
    }

    @Override
    public void addAttachDimensionBehaviours(String tableName, String fieldName, List<AnalysisBehaviour> behaviours) {
        for (AnalysisBehaviour behaviour : behaviours) {
            attachDimensionBehaviours.add(new AttachDimensionBehaviour(fieldName, tableName, behaviour));
        }
    }

    @Override
    public List<AnalysisBehaviour> getAttachTimeUnitBehaviours(String tableName, String fieldName, TimeUnitType timeUnitType) {
        return attachTimeUnitBehaviours.stream()
                .filter(b -> StringUtils.equals(b.getDimensionTableName(), tableName)
                        && StringUtils.equals(b.getDimensionName(), fieldName)
                        && b.getTimeUnitType() == timeUnitType
                )
                .map(AttachTimeUnitBehaviour::getAnalysisBehaviour)
                .collect(Collectors.toList());
    }

    @Override
    public void addAttachDimensionBehaviour(String tableName, String fieldName, List<AnalysisBehaviour> behaviours) {
        attachDimensionBehaviours.addAll(behaviours.stream()
                .map(b -> new AttachDimensionBehaviour(fieldName, tableName, b))
                .collect(Collectors.toList())
        );
    }

    @Override
    public void addAttachTimeUnitBehaviour(String tableName, String fieldName, TimeUnitType timeUnitType, AnalysisBehaviour behaviour) {
        attachTimeUnitBehaviours.add(
                new AttachTimeUnitBehaviour(fieldName, tableName, timeUnitType, behaviour)
        );
    }

    @Override
    public ParserContext copy() {
        FineParserContext copy = new FineParserContext(
                intention,
                Collections.unmodifiableMap(fieldMap),
                status,
                new ArrayList(attachDimensionBehaviours),
                modelIdTransferMap,
                runtimeIndexAttributes,
                locale
        );
        copy.isDcIntention = isDcIntention;
        copy.attachTimeUnitBehaviours.addAll(attachTimeUnitBehaviours);
        return copy;
    }

    @Override
    public boolean isDcIntention() {
        return isDcIntention;
    }

    private boolean isDateTimeDimension(TableFieldDataBean field) {
        if (field == null || field.getFieldType() != FieldType.Date || field.getFieldData() == null) {
            return false;
        }
        TableFieldData fieldData = field.getFieldData();
        TableFieldInfo tableFieldInfo = fieldData.getField();
        if (tableFieldInfo != null && tableFieldInfo.getType() == 0x0031) {
            return true;
        }
        List<Object> data = fieldData.getData();
        if (data == null) {
            return false;
        }
        for (Object value : data) {
            if (DateTimeUtil.hasTimeComponent(value)) {
                return true;
            }
        }
        return false;
    }

}
