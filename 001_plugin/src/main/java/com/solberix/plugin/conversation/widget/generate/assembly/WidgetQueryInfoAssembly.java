/*
 * Fills the widget's query info with the subject id and a fresh random session id, and, when the
 * context contains DC fields, records which business models the query uses. The model map is keyed
 * by a table id derived from each field id and is built from the widget's new fields and their
 * target ids. It is then extended with DC dimension measures from the report pool that share the
 * engine type of the first model in the map. Because it reads the new fields, those must already
 * be filled when it runs.
 */
package com.solberix.plugin.conversation.widget.generate.assembly;

import com.solberix.common.api.cell.CellManager;
import com.solberix.common.api.vo.EngineCellTagVO;
import com.solberix.common.exception.FineEngineException;
import com.solberix.dashboard.api.bean.measure.MeasureFullConfigBean;
import com.solberix.dashboard.api.bean.measure.MeasureIndexBean;
import com.solberix.dashboard.api.bean.measure.MeasureValueBean;
import com.solberix.dashboard.api.bean.widget.field.WidgetBeanField;
import com.solberix.dashboard.api.bean.widget.query.BIBusinessModelQueryBean;
import com.solberix.dashboard.api.bean.widget.query.ModelOrgFieldBean;
import com.solberix.dashboard.api.bean.widget.query.WidgetQueryInfoBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.foundation.utils.ServiceFieldIdUtils;
import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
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
        widget.getQueryInfo().setSubjectId(context.getSubjectId());
        // A new UUID is assigned on every call, replacing any earlier session id.
        widget.getQueryInfo().setSessionId(RandomUtils.getUUID());
        if (context.containsDCFields()) {
            List<WidgetBeanField> newFields = widget.getNewFields();
            WidgetQueryInfoBean queryInfo = widget.getQueryInfo();
            Map<String, BIBusinessModelQueryBean> usedBIBusinessModels = queryInfo.getUsedBIBusinessModels();
            // An absent map is replaced by a new one, which is stored back on the query info at
            // the end.
            if (usedBIBusinessModels == null) {
                usedBIBusinessModels = new HashMap<>();
            }
            final Map<String, BIBusinessModelQueryBean> finalUsedBIBusinessModels = usedBIBusinessModels;
            for (WidgetBeanField field : newFields) {
                // Non-DC field types are ignored inside addModelQueryBean, so every new field can
                // be passed without filtering.
                addModelQueryBean(finalUsedBIBusinessModels, field.getId(), field.getType());
                ListUtils.emptyIfNull(field.getTargetIds()).forEach(targetId -> {
                    // Target ids are resolved through the report pool's measures, and a target
                    // with no matching measure comes back null and is skipped.
                    @Nullable TableFieldInfo tableFieldInfoById = getTableFieldInfoById(context, targetId);
                    if (tableFieldInfoById != null) {
                        addModelQueryBean(finalUsedBIBusinessModels, tableFieldInfoById.getId(), tableFieldInfoById.getType());
                    }
                });
            }
            //取第一个已用模型的引擎类型
            @Nullable String engineType = finalUsedBIBusinessModels.values().stream().findFirst().map(BIBusinessModelQueryBean::getEngineType).orElse(null);
            // engineType comes from the first model in the map's iteration order and is null when
            // the map is empty; the loop below compares each dimension measure against it.
            List<MeasureFullConfigBean> measures = context.getCurrentReportPool().getDataPool().getMeasures();
            //补充同一引擎下尚未加入的维度字段
            for (MeasureFullConfigBean measure : measures) {
                MeasureIndexBean measureIndex = measure.getMeasureIndex();
                // Only DC dimension measures with the same engine type are considered; metric
                // measures are not added in this pass.
                if (WidgetGeneratorUtils.isDCDimensionField(measureIndex.getType()) && StringUtils.equals(engineType, measureIndex.getEngineType())) {
                    // The field list is rebuilt on every iteration, so a dimension added earlier
                    // in this loop counts as present in any model and is not added twice.
                    List<ModelOrgFieldBean> allFields = finalUsedBIBusinessModels.values().stream().flatMap(bean -> bean.getFields().stream()).collect(Collectors.toList());
                    if (allFields.stream().noneMatch(modelOrgFieldBean -> StringUtils.equals(modelOrgFieldBean.getId(),measureIndex.getMeasureId()))) {
                        addModelQueryBean(finalUsedBIBusinessModels, measureIndex.getMeasureId(),measureIndex.getType());
                    }
                }
            }

            // Written back so that a map created above when none existed is stored on the query
            // info.
            queryInfo.setUsedBIBusinessModels(finalUsedBIBusinessModels);

        }
    }

    /**
     * Field types other than DC dimension or metric are ignored. A field whose id is already present
     * is skipped; otherwise it is appended and the model's engine type is overwritten with this field's.
     */
    private void addModelQueryBean(Map<String, BIBusinessModelQueryBean> usedBIBusinessModels, String fieldId, int fieldType) {
        if(WidgetGeneratorUtils.isDCDimensionField(fieldType) || WidgetGeneratorUtils.isDCMetricField(fieldType)) {
            String tableId = ServiceFieldIdUtils.getFineTableNameFromFineFieldId(fieldId);
            // The default bean from getOrDefault enters the map only once a field is actually
            // added, so a table with no accepted field gets no entry.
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
            // A failed engine lookup throws here and aborts the whole assembly.
            String engineType = getEngineType(fieldId, fieldType);
            modelQueryBean.setEngineType(engineType);
            usedBIBusinessModels.put(tableId, modelQueryBean);
        }
    }

    /**
     * Resolves only id and type from the first matching data-pool measure, returning null rather
     * than an empty Optional when none matches.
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
     * Uses the part of the field id after its last underscore, so a_b_42 gives 42, or the whole id
     * when there is no underscore. Metric fields ask the index cell and all others the dimension
     * cell. A missing engine type and a FineEngineException both surface as RuntimeException.
     */
    private String getEngineType(String fieldId, int fieldType) {
        String realFieldId= fieldId.substring(fieldId.lastIndexOf("_")+1);
        try {
            Optional<EngineCellTagVO> engineTypeOpt = WidgetGeneratorUtils.isDCMetricField(fieldType)? CellManager.getCell().indexCell().getEngineType(realFieldId)
                    : CellManager.getCell().dimensionCell().getEngineType(realFieldId);
            return engineTypeOpt.map(EngineCellTagVO::getValue).orElseThrow(()->new RuntimeException(String.format("engine type of dimension %s not found", realFieldId)));
        } catch (FineEngineException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reports 1 as this assembly's position in the assembly order.
     */
    @Override
    public int getAssembleOrder() {
        return 1;
    }
}
