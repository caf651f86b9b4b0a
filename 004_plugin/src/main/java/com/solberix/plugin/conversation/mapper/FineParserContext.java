/*
 * Holds what intent parsers need while turning one intention into behaviours. It keeps field
 * metadata for a single subject model, a lookup from certain tables to a transfer model id, and
 * two growing lists of behaviours already attached to dimensions and to time units. The public
 * constructor builds the field map from the model whose id matches and builds the table lookup
 * from every model in the schema. Parsers then query fields by table and field name and record or
 * read attached behaviours, and copy gives a branch with its own lists.
 */
package com.solberix.plugin.conversation.mapper;

import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.bean.preload.MetricDataFormatBean;
import com.solberix.plugin.conversation.bean.subject.SubjectModelSchemaBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldData;
import com.solberix.plugin.conversation.bean.subject.TableFieldDataBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
import com.solberix.plugin.conversation.bean.subject.TableSchemaBean;
import com.solberix.plugin.conversation.exception.ColumnNotFoundException;
import com.solberix.plugin.conversation.exception.TableNotFoundException;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.AnalysisBehaviour;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.intent.base.TimeUnitType;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class FineParserContext implements ParserContext {
    private final Intention intention;
    private final Map<String, Map<String, FieldParseInfo>> fieldMap;
    private final IntentionStatus status;
    private final List<AttachDimensionBehaviour> attachDimensionBehaviours;
    private final List<AttachTimeUnitBehaviour> attachTimeUnitBehaviours;
    /**
     * Initialised with the field, before any constructor body runs, so initDcTableSet and copy can
     * fill it.
     */
    private final Map<String, String> dcTableMap = new HashMap<>();

    public FineParserContext(Intention intention, SubjectSchemaBean subjectSchemaBean, String modelId, IntentionStatus status, Map<String, MetricDataFormatBean> metricDataFormatBeans) {
        this.intention = intention;
        this.fieldMap = initFieldMap(subjectSchemaBean, modelId, metricDataFormatBeans);
        this.status = status;
        this.attachDimensionBehaviours = new ArrayList<>();
        this.attachTimeUnitBehaviours = new ArrayList<>();
        // Runs after the field map is built and scans every model in the schema, not only the one
        // matching modelId.
        initDcTableSet(subjectSchemaBean);
    }

    /**
     * Used only by copy. It takes the given field map and dimension list as they are, starts an
     * empty time-unit list, and leaves the table lookup empty for the caller to fill.
     */
    private FineParserContext(Intention intention, Map<String, Map<String, FieldParseInfo>> fieldMap, IntentionStatus status,
                             List<AttachDimensionBehaviour> attachDimensionBehaviours){
        this.intention = intention;
        this.fieldMap = fieldMap;
        this.status = status;
        this.attachDimensionBehaviours = attachDimensionBehaviours;
        this.attachTimeUnitBehaviours = new ArrayList<>();
    }

    private Map<String, Map<String, FieldParseInfo>> initFieldMap(SubjectSchemaBean subjectSchemaBean, String modelId, Map<String, MetricDataFormatBean> metricDataFormatBeans) {
        // StringUtils.equals is null-safe, so a null modelId matches only a model whose id is also
        // null. If no model matches, a RuntimeException naming the id is thrown.
        SubjectModelSchemaBean subjectModelSchemaBean = subjectSchemaBean.getModels().stream().filter(m -> StringUtils.equals(modelId, m.getModelId())).findAny().orElseThrow(() -> new RuntimeException("model id not found: " + modelId));
        List<TableSchemaBean> tables = subjectModelSchemaBean.getTables();
        Map<String, Map<String, FieldParseInfo>> fieldMap = new HashMap<>();
        for (TableSchemaBean table : tables) {
            Map<String, FieldParseInfo> fieldDataMap = new HashMap<>();
            List<TableFieldDataBean> fields = table.getFields();
            for (TableFieldDataBean field : fields) {
                TableFieldData fieldData = field.getFieldData();
                TableFieldInfo tableFieldInfo = fieldData.getField();
                // The metric format is looked up by field id, not by name. A missing entry gives
                // null, which the parse info later reports as an empty Optional.
                FineFieldParseInfo parseInfo = new FineFieldParseInfo(tableFieldInfo, metricDataFormatBeans.get(tableFieldInfo.getId()), field.getFieldSymbols());
                // Keys are names, so two fields of one table with the same name keep only the
                // later one, and the same holds for tables with equal names.
                fieldDataMap.put(tableFieldInfo.getName(), parseInfo);
            }
            fieldMap.put(table.getTableName(), fieldDataMap);
        }
        return fieldMap;
    }

    private void initDcTableSet(SubjectSchemaBean subjectSchemaBean) {
        for (SubjectModelSchemaBean model : subjectSchemaBean.getModels()) {
            if (model.isBelongsToDC()) {
                // Only the first table of each flagged model is read, and its name becomes the
                // key. A later model with the same first table name overwrites the earlier entry.
                dcTableMap.put(model.getTables().get(0).getTableName(), model.getTransferModelId());
            }
        }
    }

    @Override
    public Intention intention() {
        return this.intention;
    }

    @Override
    public Collection<TableFieldInfo> fieldInfos(String tableName) {
        return fieldMap.get(tableName).values().stream().map(FieldParseInfo::getTableFieldInfo).collect(Collectors.toList());
    }

    @Override
    public TableFieldInfo getFieldInfo(String tableName, String fieldName) {
        Map<String, FieldParseInfo> fieldParseInfoMap = fieldMap.get(tableName);
        if(fieldParseInfoMap==null){
            throw new TableNotFoundException(tableName);
        }
        // Fails in two steps: an unknown table raises TableNotFoundException, and a known table
        // without the field raises ColumnNotFoundException.
        return Optional.ofNullable(fieldParseInfoMap.get(fieldName)).orElseThrow(() -> new ColumnNotFoundException(fieldName)).getTableFieldInfo();
    }

    @Override
    public FieldParseInfo getFieldParseInfo(String tableName, String fieldName) {
        Map<String, FieldParseInfo> fieldParseInfoMap = fieldMap.get(tableName);
        if(fieldParseInfoMap==null){
            throw new TableNotFoundException(tableName);
        }
        return Optional.ofNullable(fieldParseInfoMap.get(fieldName)).orElseThrow(() -> new ColumnNotFoundException(fieldName));
    }

    @Override
    public String getDCTransferTableId(String tableName) {
        // Returns null for any table that was not the first table of a flagged model.
        return dcTableMap.get(tableName);
    }

    @Override
    public IntentionStatus intentionStatus() {
        return status;
    }

    @Override
    public List<AnalysisBehaviour> getAttachDimensionBehaviours(String tableName, String fieldName) {
        // Matches table and dimension name with StringUtils.equals, so null matches null. Results
        // keep insertion order, including repeats.
        return attachDimensionBehaviours.stream()
                .filter(b -> StringUtils.equals(b.getDimensionTableName(), tableName) && StringUtils.equals(b.getDimensionName(), fieldName))
                .map(AttachDimensionBehaviour::getAnalysisBehaviour).collect(Collectors.toList());
    }

    @Override
    public void addAttachDimensionBehaviours(String tableName, String fieldName, List<AnalysisBehaviour> behaviours) {
        for (AnalysisBehaviour behaviour : behaviours) {
            // The arguments are swapped here because the record takes the dimension name first.
            attachDimensionBehaviours.add(new AttachDimensionBehaviour(fieldName, tableName, behaviour));
        }
    }

    @Override
    public List<AnalysisBehaviour> getAttachTimeUnitBehaviours(String tableName, String fieldName, TimeUnitType timeUnitType) {
        // A third condition requires the same time unit type, compared by reference with ==.
        return attachTimeUnitBehaviours.stream()
                .filter(b -> StringUtils.equals(b.getDimensionTableName(), tableName) && StringUtils.equals(b.getDimensionName(), fieldName) && b.getTimeUnitType() == timeUnitType)
                .map(AttachTimeUnitBehaviour::getAnalysisBehaviour).collect(Collectors.toList());
    }

    @Override
    public void addAttachDimensionBehaviour(String tableName, String fieldName, List<AnalysisBehaviour> behaviours) {
        // Appends one record per behaviour, the same result as addAttachDimensionBehaviours.
        attachDimensionBehaviours.addAll(behaviours.stream().map(b -> new AttachDimensionBehaviour(fieldName, tableName, b)).collect(Collectors.toList()));
    }

    @Override
    public void addAttachTimeUnitBehaviour(String tableName, String fieldName, TimeUnitType timeUnitType, AnalysisBehaviour behaviour) {
        attachTimeUnitBehaviours.add(new AttachTimeUnitBehaviour(fieldName, tableName, timeUnitType, behaviour));
    }

    @Override
    public ParserContext copy() {
        // The field map is passed as an unmodifiable view over the same nested maps. The dimension
        // list is a new ArrayList, so records added on either side stay on that side. Time-unit
        // records are not carried over, so the copy starts with none.
        FineParserContext copy = new FineParserContext(
                this.intention,
                Collections.unmodifiableMap(this.fieldMap),
                this.status,
                new ArrayList<>(this.attachDimensionBehaviours)
        );
        // Copied entry by entry, since the private constructor leaves the table lookup empty.
        copy.dcTableMap.putAll(this.dcTableMap);
        return copy;
    }
}
