/*
 * Builds a dashboard measure modification request from an AddMetricCondition behaviour, which
 * carries a measure name, a formula and the field ids that formula uses. generateModifyBean first
 * resolves the named field, then looks in the current report pool's data pool for a measure with
 * the same name. If there is none, it assembles a new index bean and value bean that share one
 * random id and puts them in the add list. Otherwise it changes the found measure's value in place
 * and puts it in the modify list. Both paths use the same formula filter, built by
 * getFormulaFilterBean.
 */
package com.solberix.plugin.conversation.widget.generate.assembly.preprocess;

import com.solberix.dashboard.api.bean.measure.MeasureFullConfigBean;
import com.solberix.dashboard.api.bean.measure.MeasureIndexBean;
import com.solberix.dashboard.api.bean.measure.MeasureValueBean;
import com.solberix.dashboard.api.bean.widget.field.measure.AbstractMeasureBean;
import com.solberix.dashboard.api.bean.widget.field.measure.NewMeasureBean;
import com.solberix.dashboard.api.bean.widget.field.measure.OriginMeasureBean;
import com.solberix.dashboard.api.bean.widget.filter.basic.FormulaFilterBean;
import com.solberix.dashboard.api.request.measure.MeasureModifyRequestBean;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.AddMetricCondition;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.solberix.utils.RandomUtils;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

@AutoBind
public class AddMetricConditionPreProcessor implements ItemPreprocessor<AddMetricCondition> {
    @Override
    public MeasureModifyRequestBean generateModifyBean(WidgetGenerationContext context, AddMetricCondition behaviour) {

        // A missing field stops the whole request with IllegalArgumentException before any bean is
        // built.
        Optional<TableFieldInfo> tableFieldInfoByName = context.getTableFieldInfoByName(null, behaviour.getName());
        if (!tableFieldInfoByName.isPresent()) {
            throw new IllegalArgumentException(String.format("Table field %s not found", behaviour.getName()));
        }
        TableFieldInfo tableFieldInfo = tableFieldInfoByName.get();

        MeasureModifyRequestBean measureModifyRequestBean = new MeasureModifyRequestBean();
        measureModifyRequestBean.setSubjectId(context.getSubjectId());

        // The measure name, not the field id, decides between adding and modifying, so a second
        // condition for the same name replaces the earlier filter instead of creating another
        // measure.
        MeasureFullConfigBean measureFullConfigBean = getExistMeasure(context, behaviour.getName());
        if (measureFullConfigBean == null) {
            String measureId = RandomUtils.getUUID();
            MeasureIndexBean indexBean = constructIndexBean(measureId, behaviour.getName(), tableFieldInfo);
            // indexBean.getMeasureId() returns the UUID just set, so the index bean and the value
            // bean are linked by the same id.
            MeasureValueBean valueBean = constructValueBean(context, behaviour, indexBean.getMeasureId(), tableFieldInfo);
            measureFullConfigBean = MeasureFullConfigBean.create(indexBean, valueBean);
            measureModifyRequestBean.getMeasureToAdd().add(measureFullConfigBean);
        } else {
            // The stored value is cast to AbstractMeasureBean, and its filter is replaced by the
            // new formula filter rather than combined with it.
            AbstractMeasureBean valueBean = (AbstractMeasureBean) measureFullConfigBean.getMeasureValue().getValue();
            valueBean.setFilter(getFormulaFilterBean(behaviour));
            Set<String> extraTableNames = valueBean.getExtraTableNames();
            // Extra table names may be null on a found measure; when a set is present it is
            // extended in place, so names already there are kept and duplicates collapse.
            if (extraTableNames == null) {
                valueBean.setExtraTableNames(getExtraTableNames(behaviour));
            } else {
                extraTableNames.addAll(getExtraTableNames(behaviour));
            }
            measureModifyRequestBean.getMeasureToModify().add(measureFullConfigBean);
        }

        return measureModifyRequestBean;
    }

    private MeasureFullConfigBean getExistMeasure(WidgetGenerationContext context, String fieldName) {
        // The match is exact, case-sensitive name equality; the first match wins, and null is
        // returned when the pool has no measure of that name.
        return context.getCurrentReportPool().getDataPool().getMeasures().stream().filter(m -> m.getMeasureIndex().getName().equals(fieldName)).findFirst().orElse(null);
    }

    private MeasureIndexBean constructIndexBean(String measureId, String measureName, TableFieldInfo tableFieldInfo) {
        MeasureIndexBean indexBean = new MeasureIndexBean();
        indexBean.setName(measureName);
        indexBean.setMeasureId(measureId);
        indexBean.setType(tableFieldInfo.getType());
        indexBean.setMeasureType(3);
        indexBean.setEngineType("spider");


        return indexBean;
    }

    private MeasureValueBean constructValueBean(WidgetGenerationContext context, AddMetricCondition behaviour, String measureId, TableFieldInfo tableFieldInfo) {
        MeasureValueBean valueBean = new MeasureValueBean();
        valueBean.setMeasureId(measureId);
        // Each field id is mapped to its table id, ids with no known table are dropped and repeats
        // are removed; for example, f1 and f2 in table T plus an unknown f3 give [T].
        List<String> tableNames = behaviour.getFieldIds().stream().map(f -> context.getTableIdByFieldId(f).orElse(null)).filter(Objects::nonNull).distinct().collect(Collectors.toList());
        valueBean.getTableNames().addAll(tableNames);
        valueBean.setMeasureId(measureId);

        OriginMeasureBean measureBean = new OriginMeasureBean();
        // Name, target ids, field id, type and filter are all filled by constructMeasureBean.
        constructMeasureBean(tableFieldInfo, behaviour, measureBean);
        valueBean.setValue(measureBean);

        return valueBean;
    }

    /**
     * The target ids are the condition's field ids, and the measure bean's id is the source
     * field's id, not the new measure id.
     */
    private void constructMeasureBean(TableFieldInfo tableFieldInfo, AddMetricCondition behaviour, AbstractMeasureBean measureBean) {
        measureBean.setCopied(false);
        measureBean.setName(behaviour.getName());
        measureBean.setTargetIds(behaviour.getFieldIds());
        measureBean.setId(tableFieldInfo.getId());
        measureBean.setType(tableFieldInfo.getType());
        if (measureBean instanceof NewMeasureBean) {
            ((NewMeasureBean) measureBean).setTransferName(behaviour.getName());
        }
        measureBean.setFilter(getFormulaFilterBean(behaviour));
    }

    /**
     * The formula text and the field ids it refers to travel together in one filter, and the same
     * id list also becomes the measure's targets.
     */
    private FormulaFilterBean getFormulaFilterBean(AddMetricCondition behaviour) {
        FormulaFilterBean formulaFilterBean = new FormulaFilterBean();
        formulaFilterBean.setFilterLevel(1);
        formulaFilterBean.setFilterValue(behaviour.getFormula());
        formulaFilterBean.setFormulaIds(behaviour.getFieldIds());
        return formulaFilterBean;
    }

    // The table name is the part of a field id before the first "_"
    private Set<String> getExtraTableNames(AddMetricCondition behaviour) {
        // For example, "T1_amount" and "T1_price" both yield T1, so the set holds one entry; an id
        // without "_" is kept whole.
        return behaviour.getFieldIds().stream().map(f -> f.split("_")[0]).collect(Collectors.toSet());
    }


    /**
     * Reports AddMetricCondition as the behaviour type this preprocessor accepts.
     */
    @Override
    public Class<AddMetricCondition> getBehaviourClass() {
        return AddMetricCondition.class;
    }
}
