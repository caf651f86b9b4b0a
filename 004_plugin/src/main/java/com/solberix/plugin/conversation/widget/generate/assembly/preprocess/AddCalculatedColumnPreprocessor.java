/*
 * Builds a request that adds one formula-based calculated measure to the current subject.
 * generateModifyBean creates a single random id and passes it to both the index bean (name, type,
 * engine type) and the value bean (referenced tables plus a NewMeasureBean carrying the formula).
 * Whether the formula aggregates is not worked out locally: it is asked of
 * FineWidgetExecutorService, which validates the formula against a map built from every field in
 * the context's table schemas. The engine type comes from the first referenced field id, resolved
 * either through CellManager or through the table service, and is computed twice, once for the
 * index bean and once for validation.
 */
package com.solberix.plugin.conversation.widget.generate.assembly.preprocess;

import com.solberix.burger.api.bean.configuration.formula.FormulaValidationBean;
import com.solberix.common.api.cell.CellManager;
import com.solberix.common.api.vo.EngineCellTagVO;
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
import com.solberix.plugin.conversation.bean.subject.TableFieldDataBean;
import com.solberix.plugin.conversation.bean.subject.TableSchemaBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.AddCalculatedColumn;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.solberix.service.StableManager;
import com.solberix.utils.RandomUtils;
import com.fr.stable.StringUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * 新增计算列
 */
@AutoBind
public class AddCalculatedColumnPreprocessor implements ItemPreprocessor<AddCalculatedColumn> {
    @Override
    public MeasureModifyRequestBean generateModifyBean(WidgetGenerationContext context, AddCalculatedColumn behaviour) {
        // One id is generated here and reused for both beans, so the index and value parts of the
        // new measure refer to the same measure.
        String addMeasureId = RandomUtils.getUUID();
        MeasureIndexBean indexBean = constructIndexBean(context, addMeasureId, behaviour);
        MeasureValueBean valueBean = constructValueBean(context, behaviour, addMeasureId);

        MeasureFullConfigBean addItemConfig = MeasureFullConfigBean.create(indexBean, valueBean);

        MeasureModifyRequestBean measureModifyRequestBean = new MeasureModifyRequestBean();
        measureModifyRequestBean.setSubjectId(context.getSubjectId());
        // The request carries only this one addition; nothing is listed for modification.
        measureModifyRequestBean.getMeasureToAdd().add(addItemConfig);
        return measureModifyRequestBean;
    }

    /**
     * Any failure to resolve the engine type surfaces here as a RuntimeException, so an empty
     * field id list stops the whole request.
     */
    private MeasureIndexBean constructIndexBean(WidgetGenerationContext context, String measureId, AddCalculatedColumn behaviour) {
        MeasureIndexBean indexBean = new MeasureIndexBean();
        indexBean.setName(behaviour.getName());
        indexBean.setMeasureId(measureId);
        // The same type code 97 is written into the NewMeasureBean in constructNewMeasure;
        // changing one without the other would make the index and value beans disagree.
        indexBean.setType(97);
        indexBean.setMeasureType(1);
        indexBean.setEngineType(getEngineType(context, behaviour));
        return indexBean;
    }

    private MeasureValueBean constructValueBean(WidgetGenerationContext context, AddCalculatedColumn addCalculatedColumn, String measureId) {
        // Each field id is mapped to its table id and duplicates are dropped in first-seen order.
        // For example, fields a and b in table T1 and c in T2 give [T1, T2]. A field id the
        // context cannot resolve makes Optional.get throw NoSuchElementException.
        List<String> tableNames = addCalculatedColumn.getFieldIds().stream()
                .map(f -> context.getTableIdByFieldId(f).get()).distinct().collect(Collectors.toList());
        MeasureValueBean valueBean = new MeasureValueBean();
        valueBean.setMeasureId(measureId);
        valueBean.getTableNames().addAll(tableNames);
        valueBean.setValue(constructNewMeasure(measureId, addCalculatedColumn, context));
        return valueBean;
    }

    /**
     * Name and transferName both take the behaviour's name, and the target ids are the formula's
     * referenced field ids.
     */
    private NewMeasureBean constructNewMeasure(String measureId, AddCalculatedColumn addCalculatedColumn, WidgetGenerationContext context) {
        NewMeasureBean value = new NewMeasureBean();
        value.setCopied(false);
        value.setName(addCalculatedColumn.getName());
        value.setTransferName(addCalculatedColumn.getName());
        value.setTargetIds(addCalculatedColumn.getFieldIds());

        value.setId(measureId);
        value.setType(97);
        FormulaValueBean formulaValueBean = new FormulaValueBean();
        formulaValueBean.setValue(addCalculatedColumn.getFormula());
        // The aggregate flag comes from a service validation call, so building the value bean
        // depends on that service being reachable.
        formulaValueBean.setAggregate(isFormulaAggregate(context, addCalculatedColumn));
        value.setCalculate(formulaValueBean);
        return value;
    }

    /**
     * Assembles the formula, engine type and field map into an expression bean, looks up
     * FineWidgetExecutorService from the StableManager context and returns the aggregate flag from
     * its validation result.
     */
    private boolean isFormulaAggregate(WidgetGenerationContext context, AddCalculatedColumn addCalculatedColumn) {
        DesignFormulaExpressionBean expressionBean = new DesignFormulaExpressionBean();

        expressionBean.setFormula(addCalculatedColumn.getFormula());
        expressionBean.setEngineType(getEngineType(context, addCalculatedColumn));
        expressionBean.setFieldsMap(getFormulaFieldMap(context));
        FineWidgetExecutorService widgetExecutorService = (FineWidgetExecutorService) StableManager.getContext().getServiceBean(FineWidgetExecutorService.class);
        FormulaValidationBean formulaValidationBean = widgetExecutorService.validateExpression(expressionBean);
        return formulaValidationBean.isAggregate();
    }

    /**
     * The map is keyed by field id in schema order, then field order. A field id that occurs in
     * two tables keeps only the later table's entry because put overwrites.
     */
    private LinkedHashMap<String, DesignFormulaFieldBean> getFormulaFieldMap(WidgetGenerationContext context) {
        LinkedHashMap<String, DesignFormulaFieldBean> formulaFieldMap = new LinkedHashMap<>();

        for (TableSchemaBean tableSchemaBean : context.getTableSchemaBeans()) {
            String tableId = tableSchemaBean.getTableId();
            // Fields of the "public_fields" table are left out of the formula field map.
            if (StringUtils.equals(tableId, "public_fields")) {
                continue;
            }
            for (TableFieldDataBean field : tableSchemaBean.getFields()) {
                DesignFormulaFieldBean designFormulaFieldBean = new DesignFormulaFieldBean();
                // Optional.get throws if a field has no aggregate symbol, which aborts the
                // aggregate check.
                designFormulaFieldBean.setAggregate(field.getFieldSymbols().getAggregate().get());
                designFormulaFieldBean.setType(field.getFieldData().getField().getType());
                designFormulaFieldBean.setTableNames(Collections.singleton(tableId));
                formulaFieldMap.put(field.getFieldData().getField().getId(), designFormulaFieldBean);
            }
        }
        return formulaFieldMap;
    }

    /**
     * Only the first field id decides. If it contains "P@@@", the text after its last underscore
     * is looked up in the cell manager; for an id ending in "_abc", "abc" is used. Otherwise the
     * table name taken from the field id goes to the table service. Every failure is rethrown as
     * "Get engine type error".
     */
    private String getEngineType(WidgetGenerationContext context, AddCalculatedColumn addCalculatedColumn) {
        try {
            String fineFieldId = addCalculatedColumn.getFieldIds().get(0);
            String tableName = ServiceFieldIdUtils.getFineTableNameFromFineFieldId(fineFieldId);
            return fineFieldId.contains("P@@@") ? getDCEngineType(fineFieldId.substring(fineFieldId.lastIndexOf("_") + 1)) : EngineServiceProvider.INSTANCE.getTableServiceByTableName(tableName).getEngineType();
        } catch (Exception e) {
            throw new RuntimeException("Get engine type error", e);
        }
    }

    /**
     * The index cell is tried first and the dimension cell only when it has no entry. If neither
     * has one, the inner exception is caught and wrapped again, so the cause chain holds two
     * RuntimeExceptions.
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
     * Reports the behaviour type this preprocessor accepts, which matches its type parameter.
     */
    @Override
    public Class<AddCalculatedColumn> getBehaviourClass() {
        return AddCalculatedColumn.class;
    }
}
