/*
 * Applies a calculate-metric behaviour to the current item's dimension and to the widget measures
 * backed by the same field. It sets the dimension's aggregation group and quick calculation, then
 * decides repeat calculation and re-keys the dimension group from those values. Next it builds
 * optional number formatting and records one entry per calculation on each matching measure.
 * Finally it either turns on row sums or moves metric names to the left. setDimensionGroup and
 * setWidgetMeasure read the group and calculation type from the dimension, so they must run after
 * those are set.
 */
package com.solberix.plugin.conversation.widget.generate.assembly;

import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.bean.widget.dimension.calculation.WidgetTargetNoParamCalculationType;
import com.solberix.dashboard.api.bean.widget.dimension.chart.DimensionSettingsBean;
import com.solberix.dashboard.api.bean.widget.dimension.group.TypeGroupBean;
import com.solberix.dashboard.api.bean.widget.field.FieldGroupMeasuresValue;
import com.solberix.dashboard.api.bean.widget.field.WidgetMeasureBean;
import com.solberix.dashboard.api.bean.widget.link.DimensionGroupIdBean;
import com.solberix.dashboard.api.bean.widget.setting.table.TableStyleBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.utils.MeasureUtils;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.ai.base.model.bi.widget.base.SummationType;
import com.solberix.plugin.ai.base.model.bi.widget.base.SwiftComputeType;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.CalculateMetric;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.CalculationOption;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.MetricDataFormat;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.type.FormatStyle;
import com.solberix.plugin.conversation.util.SchemaUtil;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.solberix.plugin.conversation.widget.generate.utils.WidgetGeneratorUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@AutoBind
public class CalculateMetricAssembly implements BehaviourWidgetAssembly<CalculateMetric> {

    @Override
    public void assemble(WidgetGenerationContext context, CalculateMetric calculateMetric, ChartType chartType) {
        Optional<WidgetGenerationContext.CurrentItemContext> currentItemContextOptional = context.getCurrentItemContext();
        if (!currentItemContextOptional.isPresent()){
            return;
        }
        WidgetGenerationContext.CurrentItemContext currentItemContext = currentItemContextOptional.get();
        String itemId =  currentItemContext.getCurrentItemId();
        TableWidgetBean currentWidget = context.getWidget();
        TableFieldInfo tableFieldInfo = currentItemContext.getCurrentItemTableFieldInfo();
        Map<String, WidgetDimensionBean> dimensions = currentWidget.getDimensions();
        // 对当前指标进行设置
        WidgetDimensionBean widgetDimensionBean = dimensions.get(itemId);
        // A null aggregate type keeps whatever group the dimension already has; a null swift
        // compute likewise keeps its existing calculation.
        if (calculateMetric.getAggregateType() != null) {
            TypeGroupBean group = new TypeGroupBean();
            group.setType(WidgetGeneratorUtils.transferAggregateTypeToSummaryType(calculateMetric.getAggregateType()));
            widgetDimensionBean.setGroup(group);
        }
        if (calculateMetric.getSwiftCompute() != null) {
            // 第三步，把swiftCompute转换成快捷计算
            WidgetTargetNoParamCalculationType calculationType = new WidgetTargetNoParamCalculationType();
            calculationType.setType(WidgetGeneratorUtils.transferSwiftComputeToRapidCalculateType(calculateMetric.getSwiftCompute()));
            widgetDimensionBean.setCalculation(calculationType);
        }
        boolean repeatCal = isRepeatCal(calculateMetric.getCalculationOption(), calculateMetric.getSwiftCompute());
        widgetDimensionBean.setRepeatCal(repeatCal);

        setDimensionGroup(currentWidget, tableFieldInfo, widgetDimensionBean, itemId);
        //此处需要获取settings用与设置数值格式
        DimensionSettingsBean dimensionSettingsBean = null;
        MetricDataFormat metricDataFormat = calculateMetric.getMetricDataFormat();
        // The auto format yields no settings bean, so matching measures get no settings on their
        // new entries; any other format is converted by processDimensionSettings.
        if (!Objects.equals(metricDataFormat, MetricDataFormat.getAuto())) {
            dimensionSettingsBean = processDimensionSettings(metricDataFormat);
        }
        for (WidgetMeasureBean widgetMeasure : currentWidget.getWidgetMeasures()) {
            // A measure matches either by id equal to the field id or, for a new count field,
            // through a group key that points at the field.
            if (isCurrentCountWidgetMeasure(widgetMeasure, tableFieldInfo.getId()) || Objects.equals(widgetMeasure.getId(), tableFieldInfo.getId())) {
                setWidgetMeasure(widgetDimensionBean, widgetMeasure, repeatCal, dimensionSettingsBean);
            }
        }
        // 第四步，对系列求和
        if (calculateMetric.getSummationType() != SummationType.HIDE) {
            // Any summation type other than HIDE turns on row sums and sets the dimension's metric
            // type from the summation type; HIDE instead sets the table style's metric position to
            // 2.
            TableStyleBean tableStyle = currentWidget.getSettings().getTableStyle();
            tableStyle.setShowRowSum(true);
            widgetDimensionBean.setMetric(WidgetGeneratorUtils.transferSummationTypeToMetricType(calculateMetric.getSummationType()));
        }else {
            TableStyleBean tableStyle = currentWidget.getSettings().getTableStyle();
            // 指标名称显示在左侧
            tableStyle.getMetric().setPosition(2);
        }
    }

    /**
     * Takes the text after the first underscore of each group key, e.g. key "counterDep_abc" gives
     * "abc", which must equal fieldId; a key without an underscore is compared whole, since
     * indexOf returns -1. The group map must be non-null for count measures.
     */
    private static boolean isCurrentCountWidgetMeasure(WidgetMeasureBean widgetMeasure, String fieldId) {
        return MeasureUtils.isNewCountField(widgetMeasure.getId()) && widgetMeasure.getGroup().keySet().stream().anyMatch(group -> group.substring(group.indexOf("_") + 1).equals(fieldId));
    }


    /**
     * Maps the format style to 2 for DIGIT, 3 for PERCENTAGE and 1 otherwise. It maps the number
     * unit to a level: 1 for NONE, HUNDRED, HUNDRED_THOUSAND and TEN_MILLION, 6 for THOUSAND, 2
     * for TEN_THOUSAND, 3 for MILLION and 4 for HUNDRED_MILLION. A null suffix becomes an empty
     * unit. Both switches need non-null enums, since switching on null throws
     * NullPointerException.
     */
    @NotNull
    private static DimensionSettingsBean processDimensionSettings(MetricDataFormat metricDataFormat) {
        DimensionSettingsBean dimensionSettingsBean = new DimensionSettingsBean();
        dimensionSettingsBean.setUnit(metricDataFormat.getSuffix() == null ? "":metricDataFormat.getSuffix());
        FormatStyle formatStyle = metricDataFormat.getFormatStyle();
        switch (formatStyle){
            case DIGIT:
                dimensionSettingsBean.setFormatStyle(2);
                break;
            case PERCENTAGE:
                dimensionSettingsBean.setFormatStyle(3);
                dimensionSettingsBean.setNumLevel(5);
                break;
            default:
                dimensionSettingsBean.setFormatStyle(1);
                break;
        }
        dimensionSettingsBean.setFormatDecimal(metricDataFormat.getPrecision());
        dimensionSettingsBean.setNumSeparators(metricDataFormat.isThousandSeparator());
        dimensionSettingsBean.setShowHeaderPercent(metricDataFormat.isShowHeaderPercent());
        switch (metricDataFormat.getNumberUnit()){
            case NONE:
            case HUNDRED:
            case HUNDRED_THOUSAND:
            case TEN_MILLION:
                dimensionSettingsBean.setNumLevel(1);
                break;
            case THOUSAND:
                dimensionSettingsBean.setNumLevel(6);
                break;
            case TEN_THOUSAND:
                dimensionSettingsBean.setNumLevel(2);
                break;
            case MILLION:
                dimensionSettingsBean.setNumLevel(3);
                break;
            case HUNDRED_MILLION:
                dimensionSettingsBean.setNumLevel(4);
                break;
        }
        // Needed because the unit switch overwrote the level set in the PERCENTAGE case:
        // PERCENTAGE with THOUSAND goes to 5, then 6, then back to 5 here.
        if (formatStyle == FormatStyle.PERCENTAGE) {
            dimensionSettingsBean.setNumLevel(5);
        }
        return dimensionSettingsBean;
    }

    /**
     * Adds one entry per calculation to the measure's group map. The outer key is "counterDep_"
     * plus the dimension's counter dependency for new count fields, or "summary_" plus the group
     * type otherwise; the inner key is "cal_" plus the calculation type. For example, group type 2
     * with calculation 0 lands at group["summary_2"].cal["cal_0"].
     */
    private void setWidgetMeasure(WidgetDimensionBean widgetDimensionBean, WidgetMeasureBean widgetMeasureBean, boolean repeatCal, @Nullable DimensionSettingsBean settingsBean) {
        Map<String, FieldGroupMeasuresValue> groupMap = widgetMeasureBean.getGroup();
        if (groupMap == null) {
            groupMap = new HashMap<>();
        }
        String measureKey;
        if (MeasureUtils.isNewCountField(widgetMeasureBean.getId())) {
            measureKey = "counterDep_" + widgetDimensionBean.getCounterDep();
        } else {
            int summaryType = widgetDimensionBean.getGroup().getType();
            measureKey = "summary_" + summaryType;
        }
        FieldGroupMeasuresValue measuresValue;
        Map<String, FieldGroupMeasuresValue> calMap;
        // Reusing the existing outer entry keeps the other calculations already stored under it.
        if (groupMap.containsKey(measureKey)) {
            measuresValue = groupMap.get(measureKey);
            calMap = measuresValue.getCal() == null ? new HashMap<>() : measuresValue.getCal();
        } else {
            measuresValue = new FieldGroupMeasuresValue();
            calMap = new HashMap<>();
        }
        int calculationType = widgetDimensionBean.getCalculation().getType();
        String calculationKey = "cal_" + calculationType;
        // An existing entry for this calculation is left untouched, so the first display name,
        // repeat flag and settings written for it win.
        if (calMap.containsKey(calculationKey)) {
            return;
        }
        FieldGroupMeasuresValue calValue = new FieldGroupMeasuresValue();
        calValue.setDisplayName(WidgetGeneratorUtils.removeUUIDSuffix(widgetDimensionBean.getName()));
        calValue.setRepeatCal(repeatCal);
        if (settingsBean != null){
            calValue.setSettings(settingsBean);
        }
        calMap.put(calculationKey, calValue);
        // Writing the maps back is required because a null group or cal map was replaced by a new
        // one that is not yet attached to the measure.
        measuresValue.setCal(calMap);
        groupMap.put(measureKey, measuresValue);
        widgetMeasureBean.setGroup(groupMap);

    }

    /**
     * Re-keys the first dimension group that lists this item under a group id built from the field
     * id, group type, calculation type and whether the field is a metric or calculated field, so
     * that the map key and the bean's group stay equal. If no group lists the item, nothing
     * changes.
     */
    private void setDimensionGroup(TableWidgetBean currentWidget, TableFieldInfo tableFieldInfo, WidgetDimensionBean widgetDimensionBean, String itemId) {
        boolean isMetric = SchemaUtil.isMetricOrCalculate(tableFieldInfo.getType());
        Map<String, DimensionGroupIdBean> dimensionGroups = currentWidget.getDimensionGroups();
        Optional<DimensionGroupIdBean> dimensionGroupIdBeanOpt = dimensionGroups.values().stream().filter(g -> g.getDimensionIds().contains(itemId)).findFirst();
        if (dimensionGroupIdBeanOpt.isPresent()) {
            DimensionGroupIdBean groupIdBean = dimensionGroupIdBeanOpt.get();
            // The old key is removed before the new one is put, so no stale entry remains when the
            // id changes; if the id is unchanged, the put restores the same entry.
            dimensionGroups.remove(groupIdBean.getGroup());
            String groupId = WidgetGeneratorUtils.buildGroupId(tableFieldInfo.getId(), widgetDimensionBean.getGroup().getType(), widgetDimensionBean.getCalculation().getType(), isMetric);
            groupIdBean.setGroup(groupId);
            dimensionGroups.put(groupId, groupIdBean);
        }
    }

    /**
     * NO_REPEAT and REPEAT decide the result directly. Any other option returns true only for the
     * listed swift compute types, so a null swift compute gives false.
     */
    private boolean isRepeatCal(CalculationOption calculationOption, SwiftComputeType swiftComputeType) {
        if (calculationOption == CalculationOption.NO_REPEAT) {
            return false;
        }
        if (calculationOption == CalculationOption.REPEAT) {
            return true;
        }
        // 此处的逻辑为：如果是AUTO则按照swiftCompute来分配具体的
        return swiftComputeType == SwiftComputeType.AVG ||
                swiftComputeType == SwiftComputeType.SUM ||
                swiftComputeType == SwiftComputeType.MIN ||
                swiftComputeType == SwiftComputeType.MAX ||
                swiftComputeType == SwiftComputeType.GROUP_BY_AVG ||
                swiftComputeType == SwiftComputeType.GROUP_BY_SUM ||
                swiftComputeType == SwiftComputeType.GROUP_BY_MIN ||
                swiftComputeType == SwiftComputeType.GROUP_BY_MAX ||
                swiftComputeType == SwiftComputeType.CUMULATIVE ||
                swiftComputeType == SwiftComputeType.ASC_RANK ||
                swiftComputeType == SwiftComputeType.DESC_RANK ||
                swiftComputeType == SwiftComputeType.GROUP_BY_ASC_RANK ||
                swiftComputeType == SwiftComputeType.GROUP_BY_DESC_RANK ||
                swiftComputeType == SwiftComputeType.PROPORTION ||
                swiftComputeType == SwiftComputeType.GROUP_BY_PROPORTION;
    }

    /**
     * Order 0, against 5 for the group-by filter assemblies.
     */
    @Override
    public int getAssembleOrder() {
        return 0;
    }

    @Override
    public Class<CalculateMetric> getBehaviourClass() {
        return CalculateMetric.class;
    }
}
