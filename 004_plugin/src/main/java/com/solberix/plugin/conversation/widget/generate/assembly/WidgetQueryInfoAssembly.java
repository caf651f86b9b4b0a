/*
 * Records which DC tables and fields the widget queries, but only when the context contains DC
 * fields. Every entry in newFields is added, along with each target id that resolves to a
 * report-pool measure. Each is filed under the table id derived from its field id, with the engine
 * type looked up for it. Fields of non-DC types are skipped. The result is merged into any
 * existing usedBIBusinessModels map and written back to the query info. It reads the newFields
 * list that WidgetNewFieldsAssembly fills.
 */
package com.solberix.plugin.conversation.widget.generate.assembly;

import com.solberix.common.api.cell.CellManager;
import com.solberix.common.api.vo.EngineCellTagVO;
import com.solberix.common.exception.FineEngineException;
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
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.ListUtils;

/**
 * 主要是查询dc的query info信息的封装
 */

@AutoBind

public class WidgetQueryInfoAssembly implements WidgetComputationalAssembly {

    @Override
    public void assemble(WidgetGenerationContext context) {

        if (context.containsDCFields()) {

            TableWidgetBean widget = context.getWidget();

            List<WidgetBeanField> newFields = widget.getNewFields();

            WidgetQueryInfoBean queryInfo = widget.getQueryInfo();

            Map<String, BIBusinessModelQueryBean> usedBIBusinessModels = queryInfo.getUsedBIBusinessModels();

            // A missing map starts empty; an existing one keeps its entries and is extended.
            if (usedBIBusinessModels == null) {

                usedBIBusinessModels = new HashMap<>();

            }

            // Copied into a final local so the lambda below can use it.
            Map<String, BIBusinessModelQueryBean> finalUsedBIBusinessModels = usedBIBusinessModels;

            for (WidgetBeanField field : newFields) {

                addModelQueryBean(finalUsedBIBusinessModels, field.getId(), field.getType());

                ListUtils.emptyIfNull(field.getTargetIds()).forEach(targetId -> {

                    // Target ids not found among the report pool's measures are skipped.
                    TableFieldInfo tableFieldInfoById = getTableFieldInfoById(context, targetId);

                    if (tableFieldInfoById != null) {

                        addModelQueryBean(finalUsedBIBusinessModels, tableFieldInfoById.getId(), tableFieldInfoById.getType());

                    }
                });
            }

            queryInfo.setUsedBIBusinessModels(finalUsedBIBusinessModels);
        }
    }

    /**
     * Groups DC dimension and metric fields by the table id taken from the field id; other types
     * are ignored. A field reached twice, as its own entry and as a target, is listed once.
     */
    private void addModelQueryBean(Map<String, BIBusinessModelQueryBean> usedBIBusinessModels, String fieldId, int fieldType) {

        if (WidgetGeneratorUtils.isDCDimensionField(fieldType) || WidgetGeneratorUtils.isDCMetricField(fieldType)) {

            String tableId = ServiceFieldIdUtils.getFineTableNameFromFineFieldId(fieldId);

            // A bean for an unseen table enters the map only once a field is actually added to it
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

            // Table id and engine type are set again for every added field, so the engine type
            // stored is that of the last field added to the table.
            modelQueryBean.setId(tableId);

            String engineType = getEngineType(fieldId, fieldType);

            modelQueryBean.setEngineType(engineType);

            usedBIBusinessModels.put(tableId, modelQueryBean);

        }

    }

    /**
     * Fills only id and type, the two values addModelQueryBean needs. It returns null rather than
     * an empty Optional when no measure id matches.
     */
    private TableFieldInfo getTableFieldInfoById(WidgetGenerationContext context, String fieldId) {

        return context.getCurrentReportPool().getDataPool().getMeasures().stream()

                .filter(m -> StringUtils.equals(m.getMeasureIndex().getMeasureId(), fieldId))

                .findFirst()

                .map(m -> {

                    MeasureValueBean measureValue = m.getMeasureValue();

                    TableFieldInfo tableFieldInfo = new TableFieldInfo();

                    tableFieldInfo.setId(fieldId);

                    tableFieldInfo.setType(measureValue.getValue().getType());

                    return tableFieldInfo;

                }).orElse(null);

    }

    private String getEngineType(String fieldId, int fieldType) {

        // Takes the text after the last underscore, so "t1_f9" gives "f9". An id without any
        // underscore is used whole, because lastIndexOf returns -1.
        String realFieldId = fieldId.substring(fieldId.lastIndexOf("_") + 1);

        try {

            // Metric fields are looked up in the index cell and all other DC fields in the
            // dimension cell.
            Optional<EngineCellTagVO> engineTypeOpt = WidgetGeneratorUtils.isDCMetricField(fieldType)

                    ? CellManager.getCell().indexCell().getEngineType(realFieldId)

                    : CellManager.getCell().dimensionCell().getEngineType(realFieldId);

            // A missing engine type aborts with a RuntimeException, and an engine exception is
            // rethrown wrapped in one.
            return engineTypeOpt.map(EngineCellTagVO::getValue)

                    .orElseThrow(() -> new RuntimeException(String.format("engine type of dimension %s not found", realFieldId)));

        } catch (FineEngineException e) {

            throw new RuntimeException(e);

        }

    }

    /**
     * Returns 1, above the interface default of 0 that WidgetNewFieldsAssembly keeps.
     */
    @Override

    public int getAssembleOrder() {

        return 1;

    }

}
