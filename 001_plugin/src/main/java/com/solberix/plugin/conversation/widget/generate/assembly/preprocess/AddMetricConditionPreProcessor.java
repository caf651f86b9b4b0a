/*
 * Turns an AddMetricCondition behaviour into a measure request that attaches a formula filter to
 * the measure named by the behaviour. It first resolves the field by name in any table and rejects
 * unknown names. When the current report pool already holds a measure with that index name, it
 * rewrites that measure's filter and extra table names in place and sends it as a modification.
 * Otherwise it builds a new origin measure with a fresh UUID, a fixed "spider" engine type and the
 * same filter, and sends it as an addition. The request never contains both an addition and a
 * modification.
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
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

@AutoBind
public class AddMetricConditionPreProcessor implements ItemPreprocessor<AddMetricCondition> {

    @Override
    public MeasureModifyRequestBean generateModifyBean(WidgetGenerationContext context, AddMetricCondition behaviour) {
        // A null table name asks the context to look the field up by name alone.
        Optional<TableFieldInfo> tableFieldInfoByName = context.getTableFieldInfoByName(null, behaviour.getName());
        if (!tableFieldInfoByName.isPresent()) {
            throw new IllegalArgumentException(String.format("Table field %s not found", behaviour.getName()));
        }
        TableFieldInfo tableFieldInfo = tableFieldInfoByName.get();
        MeasureModifyRequestBean measureModifyRequestBean = new MeasureModifyRequestBean();
        measureModifyRequestBean.setSubjectId(context.getSubjectId());
        // The existing-measure check uses the behaviour name, the same name that was just resolved
        // as a table field.
        MeasureFullConfigBean measureFullConfigBean = getExistMeasure(context, behaviour.getName());
        if (measureFullConfigBean == null) {
            MeasureIndexBean indexBean = constructIndexBean(RandomUtils.getUUID(), behaviour.getName(), tableFieldInfo);
            MeasureValueBean valueBean = constructValueBean(context, behaviour, indexBean.getMeasureId(), tableFieldInfo);
            measureFullConfigBean = MeasureFullConfigBean.create(indexBean, valueBean);
            measureModifyRequestBean.getMeasureToAdd().add(measureFullConfigBean);
        } else {
            // The filter is replaced, not merged, so a condition added earlier for this measure is
            // overwritten by the new formula.
            AbstractMeasureBean valueBean = (AbstractMeasureBean) measureFullConfigBean.getMeasureValue().getValue();
            valueBean.setFilter(getFormulaFilterBean(behaviour));
            // When extra table names are already set, they are added to, so earlier prefixes are
            // kept and duplicates collapse in the set.
            Set<String> extraTableNames = valueBean.getExtraTableNames();
            if (extraTableNames == null) {
                valueBean.setExtraTableNames(getExtraTableNames(behaviour));
            } else {
                extraTableNames.addAll(getExtraTableNames(behaviour));
            }
            measureModifyRequestBean.getMeasureToModify().add(measureFullConfigBean);
        }

        return measureModifyRequestBean;

    }

    /**
     * Matches on the index name with equals, takes the first hit in pool order and returns null
     * when none matches. A measure whose index name is null would throw here.
     */
    private MeasureFullConfigBean getExistMeasure(WidgetGenerationContext context, String fieldName) {
        return context.getCurrentReportPool().getDataPool().getMeasures().stream()
                .filter(m -> m.getMeasureIndex().getName().equals(fieldName))
                .findFirst()
                .orElse(null);
    }

    private MeasureIndexBean constructIndexBean(String measureId, String measureName, TableFieldInfo tableFieldInfo) {
        MeasureIndexBean indexBean = new MeasureIndexBean();
        indexBean.setName(measureName);
        indexBean.setMeasureId(measureId);
        indexBean.setType(tableFieldInfo.getType());
        // Measure type 3 and the hard-coded "spider" engine differ from the other preprocessors,
        // which use type 1 and look up the engine.
        indexBean.setMeasureType(3);
        indexBean.setEngineType("spider");
        return indexBean;
    }

    private MeasureValueBean constructValueBean(WidgetGenerationContext context, AddMetricCondition behaviour, String measureId, TableFieldInfo tableFieldInfo) {
        MeasureValueBean valueBean = new MeasureValueBean();
        valueBean.setMeasureId(measureId);
        // Field ids with no table in the context are skipped, and duplicate tables are removed
        // while first-seen order is kept.
        List<String> tableNames = behaviour.getFieldIds().stream().map(f -> context.getTableIdByFieldId(f).orElse(null)).filter(Objects::nonNull).distinct()
                .collect(Collectors.toList());
        valueBean.getTableNames().addAll(tableNames);
        valueBean.setMeasureId(measureId);
        AbstractMeasureBean measureBean = new OriginMeasureBean();
        constructMeasureBean(tableFieldInfo, behaviour, measureBean);
        valueBean.setValue(measureBean);
        return valueBean;
    }

    /**
     * The measure id is the source field's id, not the new measure id, so the value points at the
     * original field, and the filter is attached from the start.
     */
    private void constructMeasureBean(TableFieldInfo tableFieldInfo, AddMetricCondition behaviour, AbstractMeasureBean measureBean) {
        measureBean.setCopied(false);
        measureBean.setName(behaviour.getName());
        measureBean.setTargetIds(behaviour.getFieldIds());
        measureBean.setId(tableFieldInfo.getId());
        measureBean.setType(tableFieldInfo.getType());
        if ((Object) measureBean instanceof NewMeasureBean) {
            ((NewMeasureBean) (Object) measureBean).setTransferName(behaviour.getName());
        }
        measureBean.setFilter(getFormulaFilterBean(behaviour));
    }


    /**
     * Builds a new filter bean on each call at filter level 1, with the behaviour's formula and
     * field ids, so the new and the existing measure never share one instance.
     */
    private FormulaFilterBean getFormulaFilterBean(AddMetricCondition behaviour) {
        FormulaFilterBean formulaFilterBean = new FormulaFilterBean();
        formulaFilterBean.setFilterLevel(1);
        formulaFilterBean.setFilterValue(behaviour.getFormula());
        formulaFilterBean.setFormulaIds(behaviour.getFieldIds());
        return formulaFilterBean;
    }


    /**
     * Takes the text before the first "_" of each field id; for example, "T1_amount" gives "T1",
     * and an id without "_" is kept whole. The result is an unordered set.
     */
    private Set<String> getExtraTableNames(AddMetricCondition behaviour) {
        return behaviour.getFieldIds().stream()
                .map(f -> f.split("_")[0]).collect(Collectors.toSet());
    }

    @Override
    public Class<AddMetricCondition> getBehaviourClass() {
        return AddMetricCondition.class;
    }
}
