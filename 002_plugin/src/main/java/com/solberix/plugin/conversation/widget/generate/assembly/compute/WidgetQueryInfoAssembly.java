/*
 * Fills in a table widget's query info: it sets the subject id and a fresh random session id,
 * then, when the context holds runtime model fields, builds a map from table id to
 * BIBusinessModelQueryBean listing the model fields the query uses. Fields come from three places
 * in turn: the widget's new fields, the measures named by each field's target ids, and report-pool
 * dimension measures on the same engine as the collected beans. Every field goes through
 * addModelQueryBean, which groups it under the table part of its id and looks up its engine type
 * through getEngineType. The finished map is written back onto the query info.
 */
package com.solberix.plugin.conversation.widget.generate.assembly.compute;

import com.solberix.common.api.vo.EngineCellTagVO;
import com.solberix.dashboard.api.bean.measure.MeasureFullConfigBean;
import com.solberix.dashboard.api.bean.measure.MeasureIndexBean;
import com.solberix.dashboard.api.bean.measure.MeasureValueBean;
import com.solberix.dashboard.api.bean.widget.field.WidgetBeanField;
import com.solberix.dashboard.api.bean.widget.query.BIBusinessModelQueryBean;
import com.solberix.dashboard.api.bean.widget.query.ModelOrgFieldBean;
import com.solberix.dashboard.api.bean.widget.query.WidgetQueryInfoBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.data.fusion.api.cell.ModelCellManager;
import com.solberix.foundation.utils.ServiceFieldIdUtils;
import com.solberix.plugin.ai.base.schema.MetricSetSchemaMetadata;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.solberix.plugin.conversation.widget.generate.assembly.WidgetComputationalAssembly;
import com.solberix.plugin.conversation.widget.generate.utils.WidgetGeneratorUtils;
import com.solberix.utils.RandomUtils;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;
import org.jetbrains.annotations.Nullable;

@AutoBind
public class WidgetQueryInfoAssembly implements WidgetComputationalAssembly {

    @Override
    public void assemble(WidgetGenerationContext context) {
        TableWidgetBean widget = context.getWidget();
        // These two values are set on every call, including when no runtime model fields are
        // present.
        widget.getQueryInfo().setSubjectId(context.getSubjectId());
        widget.getQueryInfo().setSessionId(RandomUtils.getUUID());

        // Without runtime model fields, usedBIBusinessModels is left exactly as it was.
        if (context.containsRuntimeModelFields()) {
            List<WidgetBeanField> newFields = widget.getNewFields();
            WidgetQueryInfoBean queryInfo = widget.getQueryInfo();
            // 如果usedBIBusinessModels为null，则创建一个新的Map
            Map<String, BIBusinessModelQueryBean> usedBIBusinessModels = queryInfo.getUsedBIBusinessModels();
            if (usedBIBusinessModels == null) {
                usedBIBusinessModels = new HashMap<>();
            }
            // The lambda below needs an effectively final reference, which the reassigned variable
            // above is not.
            Map<String, BIBusinessModelQueryBean> finalUsedBIBusinessModels = usedBIBusinessModels;
            for (WidgetBeanField field : newFields) {
                // Each new field is registered under its own model id, or under its source for
                // type 64 (see getModelFieldId).
                addModelQueryBean(context, finalUsedBIBusinessModels, getModelFieldId(field), field.getType());

                // Each target id is resolved against the report pool's measures; ids with no
                // matching measure yield null and are skipped.
                ListUtils.emptyIfNull(field.getTargetIds()).forEach(targetId -> {
                    TableFieldInfo tableFieldInfoById = getTableFieldInfoById(context, targetId);
                    if (tableFieldInfoById != null) {
                        addModelQueryBean(context, finalUsedBIBusinessModels, tableFieldInfoById.getId(), tableFieldInfoById.getType());
                    }
                });
            }

            // 汇总后的指标维度必须引擎相同
            @Nullable String engineType = finalUsedBIBusinessModels.values().stream().findFirst().map(BIBusinessModelQueryBean::getEngineType).orElse(null);
            List<MeasureFullConfigBean> measures = context.getCurrentReportPool().getDataPool().getMeasures();
            for (MeasureFullConfigBean measure : measures) {
                MeasureIndexBean measureIndex = measure.getMeasureIndex();
                // Only measures whose index type passes isDCDimensionField and whose engine type
                // equals the collected one are added.
                if (WidgetGeneratorUtils.isDCDimensionField(measureIndex.getType()) && StringUtils.equals(engineType, measureIndex.getEngineType())) {
                    // Rebuilt for every measure because addModelQueryBean in an earlier iteration
                    // may have added fields.
                    List<ModelOrgFieldBean> allFields = finalUsedBIBusinessModels.values().stream().flatMap(bean -> bean.getFields().stream()).collect(Collectors.toList());

                    // Skips a measure whose id already appears in any table's field list.
                    if (allFields.stream().noneMatch(modelOrgFieldBean -> StringUtils.equals(modelOrgFieldBean.getId(), measureIndex.getMeasureId()))) {
                        addModelQueryBean(context, finalUsedBIBusinessModels, measureIndex.getMeasureId(), measureIndex.getType());
                    }
                }
            }

            // Needed when the map was newly created above, since it is not attached to the query
            // info until here.
            queryInfo.setUsedBIBusinessModels(finalUsedBIBusinessModels);
        }
    }

    /**
     * For type 64, a non-empty source replaces the field's own id; all other fields, and type 64
     * with an empty source, use getId().
     */
    private String getModelFieldId(WidgetBeanField field) {
        if (field.getType() == 64 && StringUtils.isNotEmpty(field.getSource())) {
            return field.getSource();
        } else {
            return field.getId();
        }
    }

    /**
     * Appends the field to the bean of its table, creating the bean on first use. A field whose id
     * is already in the list is skipped; otherwise the table's engine type is reset to this field's.
     */
    private void addModelQueryBean(WidgetGenerationContext context, Map<String, BIBusinessModelQueryBean> usedBIBusinessModels, String fieldId, int fieldType) {
        // Fields of any other type are ignored and add nothing to the map.
        if (WidgetGeneratorUtils.isDCDimensionField(fieldType)
                || WidgetGeneratorUtils.isDCMetricField(fieldType)
                || fieldType == 64) {
            String tableId = ServiceFieldIdUtils.getFineTableNameFromFineFieldId(fieldId);
            // The fallback bean is not stored in the map unless a new field is actually added
            // below.
            BIBusinessModelQueryBean modelQueryBean = usedBIBusinessModels.getOrDefault(tableId, new BIBusinessModelQueryBean());
            List<ModelOrgFieldBean> fields = modelQueryBean.getFields();
            if (fields == null) {
                fields = new ArrayList<>();
            }
            if (fields.stream().anyMatch(existing -> StringUtils.equals(existing.getId(), fieldId))) {
                return;
            }
            ModelOrgFieldBean modelOrgFieldBean = new ModelOrgFieldBean();
            modelOrgFieldBean.setId(fieldId);
            modelOrgFieldBean.setType(fieldType);
            fields.add(modelOrgFieldBean);
            modelQueryBean.setFields(fields);
            modelQueryBean.setId(tableId);
            // This lookup throws a RuntimeException when no engine type can be found, which aborts
            // the whole assembly.
            String engineType = getEngineType(context, fieldId, fieldType);
            modelQueryBean.setEngineType(engineType);
            usedBIBusinessModels.put(tableId, modelQueryBean);
        }
    }

    /**
     * Builds a field info from the first measure whose index id equals fieldId, taking the type
     * from the measure value; returns null when none matches.
     */
    private TableFieldInfo getTableFieldInfoById(WidgetGenerationContext context, String fieldId) {
        return context.getCurrentReportPool().getDataPool().getMeasures().stream().filter(m -> StringUtils.equals(m.getMeasureIndex().getMeasureId(), fieldId)).findFirst().map(m -> {
            MeasureValueBean measureValue = m.getMeasureValue();
            TableFieldInfo tableFieldInfo = new TableFieldInfo();
            tableFieldInfo.setId(fieldId);
            tableFieldInfo.setType(measureValue.getValue().getType());
            return tableFieldInfo;
        }).orElse(null);
    }

    /**
     * Type 64 goes to the count lookup; for other types the engine comes from a model cell chosen
     * by type, and an empty result throws a RuntimeException.
     */
    private String getEngineType(WidgetGenerationContext context, String fieldId, int fieldType) {
        if (fieldType == 64) {
            return getCountEngineType(context, fieldId).orElseThrow(() -> new RuntimeException(String.format("Get engine type for count field %s error", fieldId)));
        }
        // Keeps the text after the last underscore, e.g. "t1_abc" gives "abc"; with no underscore
        // lastIndexOf returns -1, so the whole id is kept.
        String realFieldId = fieldId.substring(fieldId.lastIndexOf("_") + 1);
        Optional<EngineCellTagVO> engineTypeOpt;
        if (fieldType == 111) {
            engineTypeOpt = ModelCellManager.getCell().semanticMeasureCell().getEngineType(realFieldId);
        } else {
            // Fields that pass isDCMetricField use the metric cell; every other type, dimension
            // fields included, uses the semantic dimension cell.
            engineTypeOpt = WidgetGeneratorUtils.isDCMetricField(fieldType)
                    ? ModelCellManager.getCell().metricCell().getEngineType(realFieldId)
                    : ModelCellManager.getCell().semanticDimensionCell().getEngineType(realFieldId);
        }

        return engineTypeOpt.map(EngineCellTagVO::getValue)
                .orElseThrow(() -> new RuntimeException(String.format("Get engine type for field %s error", fieldId)));
    }

    /**
     * count(字段)
     */
    private Optional<String> getCountEngineType(WidgetGenerationContext context, String fieldId) {
        // The count field id is split twice: its table part is the runtime model id, and its
        // decoded inner field id supplies the source table id through its own table part.
        String runtimeModelId = ServiceFieldIdUtils.getFineTableNameFromFineFieldId(fieldId);
        String innerCountFieldId = ServiceFieldIdUtils.getDecodeFieldNameFromFineFieldId(fieldId);
        String sourceTableId = ServiceFieldIdUtils.getFineTableNameFromFineFieldId(innerCountFieldId);
        SubjectSchemaBean schema = context.getSubjectSchemaBean();

        // Searches the tables of models whose transfer model id matches, keeping those whose
        // resolved source table equals sourceTableId, and returns the first non-empty engine type.
        return schema.getModels().stream()
                .filter(model -> StringUtils.equals(runtimeModelId, model.getTransferModelId()))
                .flatMap(model -> model.getTables().stream())
                .filter(table -> MetricSetSchemaMetadata.findSourceTableId(schema, table).filter(sourceTableId::equals).isPresent())
                .map(TableSchemaBean::getEngineType)
                .filter(StringUtils::isNotEmpty)
                .findFirst();
    }

    @Override
    public int getAssembleOrder() {
        // Fixed position of this assembly in the assembly ordering.
        return 1;
    }
}
