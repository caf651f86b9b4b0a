/*
 * Turns a metric-condition behaviour into a request that puts a formula filter on a measure named
 * by the behaviour. The field is first looked up by name only and must exist. If the current
 * report pool already holds a measure with that name, its value gets the filter replaced and its
 * extra table names merged, and it is sent as a modification. If not, a new measure is built with
 * a random id and an OriginMeasureBean that carries the same filter, and it is sent as an
 * addition. Either way the request holds exactly one measure.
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
import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.AddMetricCondition;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.solberix.utils.RandomUtils;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 新增指标筛选
 */
@AutoBind
public class AddMetricConditionPreProcessor implements ItemPreprocessor<AddMetricCondition> {
    @Override
    public MeasureModifyRequestBean generateModifyBean(WidgetGenerationContext context, AddMetricCondition behaviour) {
        // No table name is given, so the field is matched by the behaviour's name alone. A missing
        // field stops the request with IllegalArgumentException.
        Optional<TableFieldInfo> tableFieldInfoByName = context.getTableFieldInfoByName(null, behaviour.getName());
        if (!tableFieldInfoByName.isPresent()) {
            throw new IllegalArgumentException(String.format("Table field %s not found", behaviour.getName()));
        }
        TableFieldInfo tableFieldInfo = tableFieldInfoByName.get();
        MeasureModifyRequestBean measureModifyRequestBean = new MeasureModifyRequestBean();
        measureModifyRequestBean.setSubjectId(context.getSubjectId());

        // The existing-measure check decides between the add and modify paths; null means no
        // measure in the pool has this exact name.
        MeasureFullConfigBean measureFullConfigBean = getExistMeasure(context, behaviour.getName());
        if (measureFullConfigBean == null) {
            MeasureIndexBean indexBean = constructIndexBean(RandomUtils.getUUID(), behaviour.getName(), tableFieldInfo);
            MeasureValueBean valueBean = constructValueBean(context, behaviour, indexBean.getMeasureId(), tableFieldInfo);

            measureFullConfigBean = MeasureFullConfigBean.create(indexBean, valueBean);

            measureModifyRequestBean.getMeasureToAdd().add(measureFullConfigBean);
        }else {
            // The stored value must be an AbstractMeasureBean, or the cast throws
            // ClassCastException.
            AbstractMeasureBean valueBean = (AbstractMeasureBean) measureFullConfigBean.getMeasureValue().getValue();
            // Any filter already on the measure is replaced, not combined with the new one.
            valueBean.setFilter(getFormulaFilterBean(behaviour));
            Set<String> extraTableNames = valueBean.getExtraTableNames();
            // A null set is replaced by a fresh one; otherwise the new table prefixes are merged,
            // and names already present stay single because the set dedupes them.
            if (extraTableNames == null) {
                valueBean.setExtraTableNames(getExtraTableNames(behaviour));
            }else {
                extraTableNames.addAll(getExtraTableNames(behaviour));
            }
            measureModifyRequestBean.getMeasureToModify().add(measureFullConfigBean);
        }
        return measureModifyRequestBean;
    }

    private MeasureFullConfigBean getExistMeasure(WidgetGenerationContext context, String fieldName) {
        // Takes the first measure whose index name equals fieldName exactly (case-sensitive), or
        // null if there is none.
        return context.getCurrentReportPool().getDataPool().getMeasures().stream().filter(m -> m.getMeasureIndex().getName().equals(fieldName)).findFirst().orElse(null);
    }

    /**
     * Unlike the other preprocessors, the engine type here is the fixed value "spider" whatever
     * the field, and the type is copied from the field.
     */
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
        // Table ids of the referenced fields are deduplicated in first-seen order. An unresolvable
        // field id makes Optional.get throw.
        List<String> tableNames = behaviour.getFieldIds().stream().map(f -> context.getTableIdByFieldId(f).get()).distinct().collect(Collectors.toList());
        valueBean.getTableNames().addAll(tableNames);
        valueBean.setMeasureId(measureId);

        AbstractMeasureBean measureBean = new OriginMeasureBean();
        constructMeasureBean(tableFieldInfo, behaviour, measureBean);
        valueBean.setValue(measureBean);
        return valueBean;
    }

    /**
     * The bean id is the source field's id, while the surrounding value bean uses the generated
     * measure id.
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
     * Both paths build the filter here, so new and modified measures get the same level, formula
     * and referenced field ids.
     */
    private FormulaFilterBean getFormulaFilterBean(AddMetricCondition behaviour) {
        FormulaFilterBean formulaFilterBean = new FormulaFilterBean();
        formulaFilterBean.setFilterLevel(1);
        formulaFilterBean.setFilterValue(behaviour.getFormula());
        formulaFilterBean.setFormulaIds(behaviour.getFieldIds());
        return formulaFilterBean;
    }

    private Set<String> getExtraTableNames(AddMetricCondition behaviour) {
        // Keeps the text before the first underscore of each id, so "T1_f2" gives "T1". An id
        // without an underscore is kept whole.
        return behaviour.getFieldIds().stream().map(f -> f.split("_")[0]).collect(Collectors.toSet());
    }

    /**
     * Reports the behaviour type this preprocessor accepts.
     */
    @Override
    public Class<AddMetricCondition> getBehaviourClass() {
        return AddMetricCondition.class;
    }
}
