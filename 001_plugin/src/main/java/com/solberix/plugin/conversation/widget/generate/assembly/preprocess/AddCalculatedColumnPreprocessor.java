/*
 * Turns an AddCalculatedColumn behaviour into a request that adds one formula measure to the
 * current subject. generateModifyBean mints a UUID and shares it between the index bean and the
 * value bean. It then records where the column came from in the context under that same id, so it
 * changes the context as well as returning the request. The engine type is resolved from the first
 * source field, using an existing measure, the table's engine service or the cell registry in
 * turn. Whether the formula aggregates is decided by the widget executor's validation of the
 * formula against every field in the context's table schemas.
 */
package com.solberix.plugin.conversation.widget.generate.assembly.preprocess;

import com.solberix.burger.api.bean.configuration.formula.FormulaValidationBean;
import com.solberix.common.api.cell.CellManager;
import com.solberix.common.api.vo.EngineCellTagVO;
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
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.AddCalculatedColumn;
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

    /**
     * The origin info is stored under the new measure id, so later steps can link the created
     * measure back to the behaviour's original compute type and source field ids.
     */
    @Override
    public MeasureModifyRequestBean generateModifyBean(WidgetGenerationContext context, AddCalculatedColumn behaviour) {
        String addMeasureId = RandomUtils.getUUID();
        MeasureIndexBean indexBean = constructIndexBean(addMeasureId, behaviour, context);
        MeasureValueBean valueBean = constructValueBean(context, behaviour, addMeasureId);
        MeasureFullConfigBean addItemConfig = MeasureFullConfigBean.create(indexBean, valueBean);
        MeasureModifyRequestBean measureModifyRequestBean = new MeasureModifyRequestBean();
        measureModifyRequestBean.setSubjectId(context.getSubjectId());
        measureModifyRequestBean.getMeasureToAdd().add(addItemConfig);
        context.putAddCalculatedColumnOriginInfo(addMeasureId, new AddCalculatedColumnOriginInfoBean(behaviour.getOriginalComputeType(), behaviour.getFieldIds()));
        return measureModifyRequestBean;

    }

    private MeasureIndexBean constructIndexBean(String measureId, AddCalculatedColumn behaviour, WidgetGenerationContext context) {
        MeasureIndexBean indexBean = new MeasureIndexBean();
        indexBean.setName(behaviour.getName());
        indexBean.setMeasureId(measureId);
        // The same type constant 97 is also set on the NewMeasureBean in constructNewMeasure, so
        // the two must change together.
        indexBean.setType(97);
        indexBean.setMeasureType(1);
        indexBean.setEngineType(getEngineType(behaviour, context));
        return indexBean;
    }

    private MeasureValueBean constructValueBean(WidgetGenerationContext context, AddCalculatedColumn addCalculatedColumn, String measureId) {
        // Field ids the context cannot map to a table are dropped, and distinct keeps the
        // first-seen order; for example, fields a, b and c mapping to T1, T1 and nothing give
        // [T1].
        List<String> tableNames = addCalculatedColumn.getFieldIds().stream()
                .map(f -> context.getTableIdByFieldId(f).orElse(null)).filter(Objects::nonNull).distinct()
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
        value.setTransferName(addCalculatedColumn.getName());
        value.setTargetIds(addCalculatedColumn.getFieldIds());
        value.setId(measureId);
        // The formula text is passed through unchanged, while the aggregate flag is computed by
        // running validation.
        value.setType(97);
        FormulaValueBean formulaValueBean = new FormulaValueBean();
        formulaValueBean.setValue(addCalculatedColumn.getFormula());
        formulaValueBean.setAggregate(isFormulaAggregate(context, addCalculatedColumn));
        value.setCalculate(formulaValueBean);
        return value;
    }

    /**
     * The engine type is resolved again here in the same way as in constructIndexBean, so each
     * generateModifyBean call repeats those lookups. The fields map lets the validator see whether
     * each referenced field is itself aggregate.
     */
    private boolean isFormulaAggregate(WidgetGenerationContext context, AddCalculatedColumn addCalculatedColumn) {
        DesignFormulaExpressionBean expressionBean = new DesignFormulaExpressionBean();
        expressionBean.setFormula(addCalculatedColumn.getFormula());
        expressionBean.setEngineType(getEngineType(addCalculatedColumn, context));
        expressionBean.setFieldsMap(getFormulaFieldMap(context));
        // The executor service is fetched from StableManager's context on each call rather than
        // held in a field.
        FineWidgetExecutorService widgetExecutorService = StableManager.getContext().getServiceBean(FineWidgetExecutorService.class);
        FormulaValidationBean formulaValidationBean = widgetExecutorService.validateExpression(expressionBean);
        return formulaValidationBean.isAggregate();
    }

    /**
     * Keys are field ids. If two tables hold the same field id, the later put replaces the value
     * but keeps the key's first insertion position in the LinkedHashMap.
     */
    private LinkedHashMap<String, DesignFormulaFieldBean> getFormulaFieldMap(WidgetGenerationContext context) {
        LinkedHashMap<String, DesignFormulaFieldBean> formulaFieldMap = new LinkedHashMap<>();
        for (TableSchemaBean tableSchemaBean : context.getTableSchemaBeans()) {
            String tableId = tableSchemaBean.getTableId();
            //参与分析字段跳过
            if (StringUtils.equals(tableId, "public_fields")) {
                continue;
            }
            for (TableFieldDataBean field : tableSchemaBean.getFields()) {
                DesignFormulaFieldBean designFormulaFieldBean = new DesignFormulaFieldBean();
                designFormulaFieldBean.setAggregate(field.getFieldSymbols().isAggregate());
                designFormulaFieldBean.setType(field.getFieldData().getField().getType());
                // Each field is tied only to the table whose schema lists it.
                designFormulaFieldBean.setTableNames(Collections.singleton(tableId));
                formulaFieldMap.put(field.getFieldData().getField().getId(), designFormulaFieldBean);
            }
        }
        return formulaFieldMap;
    }

    /**
     * Returns the engine type of the first field id that contains "_", or of the first field id
     * when none does. The orElse argument is evaluated eagerly, so an empty field list throws
     * IndexOutOfBoundsException even before the filter result is used.
     */
    private String getEngineType(AddCalculatedColumn addCalculatedColumn, WidgetGenerationContext context) {

        // For example, ["sales", "T1_amount"] selects "T1_amount", and ["sales"] selects "sales".
        String fineFieldId = addCalculatedColumn.getFieldIds().stream().filter(f -> f.contains("_")).findFirst().orElse(
                addCalculatedColumn.getFieldIds().get(0)
        );
        Optional<MeasureFullConfigBean> measureFullConfigBean = getMeasureFullConfigBean(context, fineFieldId);
        if (measureFullConfigBean.isPresent()) {
            MeasureFullConfigBean fullConfigBean = measureFullConfigBean.get();
            // A matching measure that has a null engine type falls through to the table lookup
            // instead of returning null.
            if (fullConfigBean.getMeasureIndex().getEngineType() != null) {
                return fullConfigBean.getMeasureIndex().getEngineType();
            }
        }
        String tableName = ServiceFieldIdUtils.getFineTableNameFromFineFieldId(fineFieldId);
        try {
            return EngineServiceProvider.INSTANCE.getTableServiceByTableName(tableName).getEngineType();
        } catch (FineTableAbsentException e) {
            // The part after the last "_" goes to the cell registry; "T1_amount" becomes "amount",
            // and an id with no "_" is passed whole because lastIndexOf returns -1.
            return getDCEngineType(fineFieldId.substring(fineFieldId.lastIndexOf("_") + 1));
        }
    }


    /**
     * Index cells are checked before dimension cells. If neither knows the field, the inner
     * RuntimeException is caught by the surrounding catch and rethrown wrapped as "Get engine type
     * error", so callers only ever see that outer message.
     */
    private String getDCEngineType(String fieldId) {
        try {
            Optional<EngineCellTagVO> indexEngineType = CellManager.getCell().indexCell().getEngineType(fieldId);
            if (indexEngineType.isPresent()) {
                return indexEngineType.get().getValue();
            }
            Optional<EngineCellTagVO> dimensionEngineType = CellManager.getCell().dimensionCell().getEngineType(fieldId);
            if (!dimensionEngineType.isPresent()) {
                throw new RuntimeException("Get dc engine type error");
            }
            return dimensionEngineType.get().getValue();
        } catch (Exception e) {
            throw new RuntimeException("Get engine type error", e);
        }

    }

    /**
     * Matches on the id inside each measure's value bean, not on the measure name, and takes the
     * first hit in pool order.
     */
    private Optional<MeasureFullConfigBean> getMeasureFullConfigBean(WidgetGenerationContext context, String fieldId) {
        return context.getCurrentReportPool().getDataPool().getMeasures().stream()
                .filter(m -> StringUtils.equals(m.getMeasureValue().getValue().getId(), fieldId))
                .findFirst();
    }

    /**
     * Names the behaviour type this preprocessor accepts, matching the generic parameter.
     */
    @Override
    public Class<AddCalculatedColumn> getBehaviourClass() {
        return AddCalculatedColumn.class;
    }
}
