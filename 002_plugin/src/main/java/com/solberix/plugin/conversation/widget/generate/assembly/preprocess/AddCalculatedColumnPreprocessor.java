/*
 * Turns an AddCalculatedColumn behaviour into a MeasureModifyRequestBean that adds one calculated
 * measure to the subject. generateModifyBean draws a random measure id and uses it for both halves
 * of the measure: an index bean carrying name, type 97 and engine type, and a value bean carrying
 * the referenced tables and a NewMeasureBean holding the formula. Whether the formula is aggregate
 * is asked from FineWidgetExecutorService, validating it against a field map built from the
 * context's table schemas. The engine type comes from an existing report-pool measure when one
 * matches, otherwise from the table service. The behaviour's original compute type and field ids
 * are stored in the context under the new measure id.
 */
package com.solberix.plugin.conversation.widget.generate.assembly.preprocess;

import com.solberix.burger.api.bean.configuration.formula.FormulaValidationBean;
import com.solberix.common.exception.conf.table.FineTableAbsentException;
import com.solberix.common.impl.service.conf.EngineServiceProvider;
import com.solberix.dashboard.api.bean.measure.MeasureFullConfigBean;
import com.solberix.dashboard.api.bean.measure.MeasureIndexBean;
import com.solberix.dashboard.api.bean.measure.MeasureValueBean;
import com.solberix.dashboard.api.bean.widget.field.measure.NewMeasureBean;
import com.solberix.dashboard.api.bean.widget.field.value.DesignFormulaExpressionBean;
import com.solberix.dashboard.api.bean.widget.field.value.DesignFormulaFieldBean;
import com.solberix.dashboard.api.bean.widget.field.value.FormulaValueBean;
import com.solberix.dashboard.api.request.measure.MeasureModifyRequestBean;
import com.solberix.dashboard.api.service.FineWidgetExecutorService;
import com.solberix.foundation.utils.ServiceFieldIdUtils;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.AddCalculatedColumn;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.solberix.plugin.conversation.widget.generate.bean.AddCalculatedColumnOriginInfoBean;
import com.solberix.service.StableManager;
import com.solberix.utils.RandomUtils;
import com.fr.stable.StringUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

@AutoBind
public class AddCalculatedColumnPreprocessor implements ItemPreprocessor<AddCalculatedColumn> {

    @Override
    public MeasureModifyRequestBean generateModifyBean(WidgetGenerationContext context, AddCalculatedColumn behaviour) {
        // The same id becomes the measure index id, the value bean's measure id, the new measure's
        // id and the context key for the origin info.
        String addMeasureId = RandomUtils.getUUID();
        // 指标维度相关
        MeasureIndexBean indexBean = constructIndexBean(addMeasureId, behaviour, context);
        // 指标值相关
        MeasureValueBean valueBean = constructValueBean(context, behaviour, addMeasureId);
        // 组合：该指标的完整配置
        MeasureFullConfigBean addItemConfig = MeasureFullConfigBean.create(indexBean, valueBean);

        MeasureModifyRequestBean measureModifyRequestBean = new MeasureModifyRequestBean();
        measureModifyRequestBean.setSubjectId(context.getSubjectId());
        measureModifyRequestBean.getMeasureToAdd().add(addItemConfig);

        // Stored as a side effect of building the request, keyed by the generated measure id.
        context.putAddCalculatedColumnOriginInfo(addMeasureId, new AddCalculatedColumnOriginInfoBean(behaviour.getOriginalComputeType(), behaviour.getFieldIds()));

        return measureModifyRequestBean;
    }

    private MeasureIndexBean constructIndexBean(String measureId, AddCalculatedColumn behaviour, WidgetGenerationContext context) {
        MeasureIndexBean indexBean = new MeasureIndexBean();
        indexBean.setName(behaviour.getName());
        indexBean.setMeasureId(measureId);
        indexBean.setType(97);
        indexBean.setMeasureType(1);
        // Engine type is resolved again inside isFormulaAggregate, so its lookups run twice per
        // request.
        indexBean.setEngineType(getEngineType(behaviour, context));

        return indexBean;
    }

    private MeasureValueBean constructValueBean(WidgetGenerationContext context, AddCalculatedColumn addCalculatedColumn, String measureId) {
        // Field ids are mapped to table ids through the context, unresolved ones dropped and
        // duplicates removed in first-seen order; e.g. three field ids of which two resolve to the
        // same table give two table names.
        List<String> tableNames = addCalculatedColumn.getFieldIds().stream()
                .map(f -> context.getTableIdByFieldId(f).orElse(null))
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.toList());

        MeasureValueBean valueBean = new MeasureValueBean();
        valueBean.setMeasureId(measureId);
        valueBean.getTableNames().addAll(tableNames);
        valueBean.setValue(constructNewMeasure(measureId, addCalculatedColumn, context));

        return valueBean;
    }

    private NewMeasureBean constructNewMeasure(String measureId, AddCalculatedColumn addCalculatedColumn, WidgetGenerationContext context) {
        NewMeasureBean value = new NewMeasureBean();
        value.setCopied(false);
        value.setName(addCalculatedColumn.getName());
        // Name and transfer name are both the behaviour's name, and the type matches the index
        // bean's type 97.
        value.setTransferName(addCalculatedColumn.getName());
        value.setTargetIds(addCalculatedColumn.getFieldIds());
        value.setId(measureId);
        value.setType(97);

        FormulaValueBean formulaValueBean = new FormulaValueBean();
        formulaValueBean.setValue(addCalculatedColumn.getFormula());
        // Requires a validation call to the widget executor service on every generated measure.
        formulaValueBean.setAggregate(isFormulaAggregate(context, addCalculatedColumn));
        value.setCalculate(formulaValueBean);

        return value;
    }

    private boolean isFormulaAggregate(WidgetGenerationContext context, AddCalculatedColumn addCalculatedColumn) {
        DesignFormulaExpressionBean expressionBean = new DesignFormulaExpressionBean();
        expressionBean.setFormula(addCalculatedColumn.getFormula());
        expressionBean.setEngineType(getEngineType(addCalculatedColumn, context));
        expressionBean.setFieldsMap(getFormulaFieldMap(context));
        // The service is fetched from the StableManager context on each call rather than held in a
        // field.
        FineWidgetExecutorService widgetExecutorService = StableManager.getContext().getServiceBean(FineWidgetExecutorService.class);
        FormulaValidationBean formulaValidationBean = widgetExecutorService.validateExpression(expressionBean);

        return formulaValidationBean.isAggregate();
    }

    /**
     * Keys are field ids; each entry carries the field's aggregate flag, type and a single table
     * name, and a field id seen again in a later table replaces the earlier entry.
     */
    private LinkedHashMap<String, DesignFormulaFieldBean> getFormulaFieldMap(WidgetGenerationContext context) {
        LinkedHashMap<String, DesignFormulaFieldBean> formulaFieldMap = new LinkedHashMap<>();
        for (TableSchemaBean tableSchemaBean : context.getTableSchemaBeans()) {
            String tableId = tableSchemaBean.getTableId();
            // The table with id "public_fields" contributes nothing to the formula field map.
            if (StringUtils.equals(tableId, "public_fields")) {
                continue;
            }
            for (TableFieldDataBean field : tableSchemaBean.getFields()) {
                DesignFormulaFieldBean designFormulaFieldBean = new DesignFormulaFieldBean();
                designFormulaFieldBean.setAggregate(field.getFieldSymbols().isAggregate());
                designFormulaFieldBean.setType(field.getFieldData().getField().getType());
                designFormulaFieldBean.setTableNames(Collections.singleton(tableId));
                formulaFieldMap.put(field.getFieldData().getField().getId(), designFormulaFieldBean);
            }
        }
        return formulaFieldMap;
    }

    private String getEngineType(AddCalculatedColumn addCalculatedColumn, WidgetGenerationContext context) {
        // Prefers the first field id containing an underscore, else the first id; the orElse
        // argument is evaluated eagerly, so an empty field id list throws
        // IndexOutOfBoundsException even when a match would be found.
        String fineFieldId = addCalculatedColumn.getFieldIds().stream().filter(f -> f.contains("_")).findFirst().orElse(addCalculatedColumn.getFieldIds().get(0));
        Optional<MeasureFullConfigBean> measureFullConfigBean = getMeasureFullConfigBean(context, fineFieldId);
        // A matching measure's non-null engine type is reused; a null one falls through to the
        // table lookup.
        if (measureFullConfigBean.isPresent()) {
            MeasureFullConfigBean fullConfigBean = measureFullConfigBean.get();
            if (fullConfigBean.getMeasureIndex().getEngineType() != null) {
                return fullConfigBean.getMeasureIndex().getEngineType();
            }
        }
        // The table name is taken from the part of the field id that names its table, and the
        // engine type comes from that table's service.
        String tableName = ServiceFieldIdUtils.getFineTableNameFromFineFieldId(fineFieldId);

        try {
            return EngineServiceProvider.INSTANCE.getTableServiceByTableName(tableName).getEngineType();
        } catch (FineTableAbsentException e) {
            // 业务主题未能找到对应的表信息，说明字段是维度或者指标
            return getDCEngineType(fineFieldId.substring(fineFieldId.lastIndexOf("_") + 1));
        }
    }

    private String getDCEngineType(String fieldId) {
        throw new UnsupportedOperationException();
    }

    private Optional<MeasureFullConfigBean> getMeasureFullConfigBean(WidgetGenerationContext context, String fieldId) {
        // Matches on the measure value's id, not on the measure index id.
        return context.getCurrentReportPool().getDataPool().getMeasures().stream()
                .filter(m -> StringUtils.equals(m.getMeasureValue().getValue().getId(), fieldId))
                .findFirst();
    }

    @Override
    public Class<AddCalculatedColumn> getBehaviourClass() {
        // Ties this preprocessor to AddCalculatedColumn behaviours.
        return AddCalculatedColumn.class;
    }
}
