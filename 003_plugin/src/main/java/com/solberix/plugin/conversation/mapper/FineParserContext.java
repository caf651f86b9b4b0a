/*
 * Per-request parser state built from a subject schema. It indexes the fields of one chosen model
 * by table and field name, records which tables belong to DC models, and collects analysis
 * behaviours that parsers attach to dimensions and time units while they run. Name lookups throw
 * when a table or column is unknown. Construction changes the schema's field beans by giving each
 * a FieldSymbols with its date-time flag set. copy() gives a context that shares the field index
 * read-only but keeps its own behaviour lists.
 */
package com.solberix.plugin.conversation.mapper;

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
import com.solberix.plugin.conversation.exception.ColumnNotFoundException;
import com.solberix.plugin.conversation.exception.TableNotFoundException;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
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
    private final Map<String, Map<String/* fieldName */, FieldParseInfo>> fieldMap;
    private final IntentionStatus status;
    private final List<AttachDimensionBehaviour> attachDimensionBehaviours;

    /**
     * Not passed to the copy constructor, so each copy starts with an empty list.
     */
    private final List<AttachTimeUnitBehaviour> attachTimeUnitBehaviours;

    /**
     * Maps the name of a DC model's first table to that model's transfer id.
     */
    private final Map<String, String> dcTableMap = new HashMap<>();
    private boolean isDcIntention = false;
    private Locale locale;

    public FineParserContext(Intention intention, SubjectSchemaBean subjectSchemaBean, String modelId, IntentionStatus status, Map<String, MetricDataFormatBean> metricDataFormatBeans, Locale locale) {
        this.intention = intention;
        // initFieldMap throws RuntimeException when no model in the schema has modelId, so
        // construction fails before any other state is set.
        this.fieldMap = initFieldMap(subjectSchemaBean, modelId, metricDataFormatBeans);
        this.status = status;
        this.attachDimensionBehaviours = new ArrayList<>();
        this.attachTimeUnitBehaviours = new ArrayList<>();
        // DC tables are gathered from every model in the subject, not only the one selected by
        // modelId.
        initDcTableSet(subjectSchemaBean);
        this.isDcIntention = ConversationSubjectUtil.isDCSubjectId(subjectSchemaBean.getSubjectId());
        this.locale = locale;
    }


    /**
     * Used only by copy(); the dimension list is taken as given, so copy() must pass a fresh list,
     * while the DC map is copied entry by entry.
     */
    private FineParserContext(Intention intention, Map<String, Map<String, FieldParseInfo>> fieldMap, IntentionStatus status, List<AttachDimensionBehaviour> attachDimensionBehaviours, Map<String, String> dcTableMap, boolean isDcIntention, Locale locale) {
        this.intention = intention;
        this.fieldMap = fieldMap;
        this.status = status;
        this.attachDimensionBehaviours = attachDimensionBehaviours;
        this.attachTimeUnitBehaviours = new ArrayList<>();
        this.dcTableMap.putAll(dcTableMap);
        this.isDcIntention = isDcIntention;
        this.locale = locale;
    }

    private Map<String/* tableName */, Map<String/* fieldName */, FieldParseInfo>> initFieldMap(SubjectSchemaBean subjectSchemaBean, String modelId, Map<String, MetricDataFormatBean> metricDataFormatBeans) {
        SubjectModelSchemaBean subjectModelSchemaBean = subjectSchemaBean.getModels().stream().filter(m -> StringUtils.equals(modelId, m.getModelId()))
                .findAny().orElseThrow(() -> new RuntimeException("model id not found: " + modelId));
        List<TableSchemaBean> tables = subjectModelSchemaBean.getTables();
        Map<String, Map<String, FieldParseInfo>> fieldMap = new HashMap<>();
        for (TableSchemaBean table : tables) {
            Map<String, FieldParseInfo> fieldDataMap = new HashMap<>();
            List<TableFieldDataBean> fields = table.getFields();
            for (TableFieldDataBean field : fields) {
                TableFieldData fieldData = field.getFieldData();
                TableFieldInfo tableFieldInfo = fieldData.getField();
                FieldSymbols fieldSymbols = field.getFieldSymbols();
                // Missing symbols are created and set on the schema bean before the date-time flag
                // is written, so building the context changes the schema itself.
                if (fieldSymbols == null) {
                    fieldSymbols = new FieldSymbols();
                    field.setFieldSymbols(fieldSymbols);
                }
                fieldSymbols.setIsDateTime(isDateTimeDimension(field));
                // metricDataFormatBeans is keyed by field id and must not be null; a field with no
                // entry gets a null format, exposed as an empty Optional.
                FineFieldParseInfo parseInfo = new FineFieldParseInfo(tableFieldInfo, metricDataFormatBeans.get(tableFieldInfo.getId()), fieldSymbols);
                // Fields are keyed by name, so two fields with the same name in one table leave
                // only the later one; tables with the same name replace each other likewise.
                fieldDataMap.put(tableFieldInfo.getName(), parseInfo);
            }
            fieldMap.put(table.getTableName(), fieldDataMap);
        }
        return fieldMap;
    }

    private void initDcTableSet(SubjectSchemaBean subjectSchemaBean) {
        for (SubjectModelSchemaBean model : subjectSchemaBean.getModels()) {
            if (model.isBelongsToDC()) {
                // Requires each DC model to have at least one table; only the first table is
                // mapped, so a DC model with tables A and B maps only A to its transfer id.
                dcTableMap.put(model.getTables().get(0).getTableName(), model.getTransferModelId());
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
        // Values come from a HashMap, so the order of the returned list is not defined.
        return fieldMap.get(tableName).values().stream().map(FieldParseInfo::getTableFieldInfo).collect(Collectors.toList());
    }

    @Override
    public TableFieldInfo getFieldInfo(String tableName, String fieldName) {
        Map<String, FieldParseInfo> fieldParseInfoMap = fieldMap.get(tableName);
        if (fieldParseInfoMap == null) {
            throw new TableNotFoundException(tableName);
        }
        return Optional.ofNullable(fieldParseInfoMap.get(fieldName))
                .orElseThrow(() -> new ColumnNotFoundException(fieldName)).getTableFieldInfo();
    }

    @Override
    public TableFieldInfo getFieldInfo(String fieldId) {
        // Linear scan over every field of every table; returns null rather than throwing when no
        // field has the id, and with duplicate ids the one reached first in HashMap order wins.
        return fieldMap
                .values()
                .stream()
                .flatMap(v -> v.values().stream())
                .filter(f -> f.getTableFieldInfo().getId().equals(fieldId))
                .findFirst()
                .map(FieldParseInfo::getTableFieldInfo)
                .orElse(null);
    }

    @Override
    public FieldParseInfo getFieldParseInfo(String tableName, String fieldName) {
        Map<String, FieldParseInfo> fieldParseInfoMap = fieldMap.get(tableName);
        if (fieldParseInfoMap == null) {
            throw new TableNotFoundException(tableName);
        }
        return Optional.ofNullable(fieldParseInfoMap.get(fieldName))
                .orElseThrow(() -> new ColumnNotFoundException(fieldName));
    }

    @Override
    public String getDCTransferTableId(String tableName) {
        // Null when the table does not belong to a DC model.
        return dcTableMap.get(tableName);
    }

    @Override
    public IntentionStatus intentionStatus() {
        return status;
    }

    @Override
    public List<AnalysisBehaviour> getAttachDimensionBehaviours(String tableName, String fieldName) {
        // StringUtils.equals treats two nulls as equal, so a record stored with a null dimension
        // name matches a null fieldName; results keep insertion order and are empty when nothing
        // matches.
        return attachDimensionBehaviours
                .stream()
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
        // A record matches only when table, field and time unit all agree; the time unit is
        // compared with ==.
        return attachTimeUnitBehaviours
                .stream()
                .filter(b -> StringUtils.equals(b.getDimensionTableName(), tableName)
                        && StringUtils.equals(b.getDimensionName(), fieldName)
                        && b.getTimeUnitType() == timeUnitType)
                .map(AttachTimeUnitBehaviour::getAnalysisBehaviour)
                .collect(Collectors.toList());
    }

    @Override
    public void addAttachDimensionBehaviour(String tableName, String fieldName, List<AnalysisBehaviour> behaviours) {
        this.attachDimensionBehaviours.addAll(behaviours.stream().map(b -> new AttachDimensionBehaviour(fieldName, tableName, b)).collect(Collectors.toList()));
    }

    @Override
    public void addAttachTimeUnitBehaviour(String tableName, String fieldName, TimeUnitType timeUnitType, AnalysisBehaviour analysisBehaviour) {
        this.attachTimeUnitBehaviours.add(new AttachTimeUnitBehaviour(fieldName, tableName, timeUnitType, analysisBehaviour));
    }

    @Override
    public boolean isDcIntention() {
        return isDcIntention;
    }

    @Override
    public ParserContext copy() {
        // The field index is wrapped read-only but still shared with this context; the dimension
        // list is copied, so behaviours added to either context after copying stay in that one
        // only.
        return new FineParserContext(intention, Collections.unmodifiableMap(fieldMap), status, new ArrayList<>(attachDimensionBehaviours), dcTableMap, isDcIntention, locale);
    }

    private boolean isDateTimeDimension(TableFieldDataBean field) {
        // Only Date-typed fields with field data can be date-time; a Date field without the marked
        // type code still counts when any sample value has a time component, and one with no
        // sample data does not.
        if (field == null || field.getFieldType() != FieldType.Date || field.getFieldData() == null) {
            return false;
        }
        TableFieldData fieldData = field.getFieldData();
        TableFieldInfo tableFieldInfo = fieldData.getField();
        // field type code that marks a date-time column
        if (tableFieldInfo != null && tableFieldInfo.getType() == 49) {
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
