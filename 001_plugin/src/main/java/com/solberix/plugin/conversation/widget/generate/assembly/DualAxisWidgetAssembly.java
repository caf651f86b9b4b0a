/*
 * Gives a series line or series column chart a second, right-hand value axis when the current
 * intention mixes proportion-style calculations with at least one other calculation. The
 * proportion types are year-over-year and month-over-month rate and growth, plus proportion.
 * assemble decides whether the split applies, builds the right axis with fixed label and title
 * styles, and attaches it to the widget's view attributes.
 * markRightValueAxisInProportionCalculations then gives each matching dimension a value axis
 * carrying the same shared-axis name. That name, passed from assemble, is the only link between
 * the view-level axis and the per-dimension settings.
 */
package com.solberix.plugin.conversation.widget.generate.assembly;

import com.solberix.dashboard.api.bean.widget.chart.FontStyleBean;
import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.bean.widget.dimension.chart.axis.AxisLabelStyleBean;
import com.solberix.dashboard.api.bean.widget.dimension.chart.axis.AxisScaleStyleBean;
import com.solberix.dashboard.api.bean.widget.dimension.chart.axis.AxisTitleStyleBean;
import com.solberix.dashboard.api.bean.widget.dimension.chart.axis.ValueAxisStyleBean;
import com.solberix.dashboard.api.bean.widget.setting.table.ViewAttrBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.ai.base.model.intent.Calculation;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.conversation.model.intent.MetricBase;
import com.solberix.plugin.ai.base.model.intent.MetricModel;
import com.solberix.plugin.ai.base.model.intent.base.CalcType;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.solberix.plugin.conversation.widget.generate.bean.AddCalculatedColumnOriginInfoBean;
import com.solberix.plugin.conversation.widget.generate.utils.WidgetGeneratorUtils;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

@AutoBind
public class DualAxisWidgetAssembly implements WidgetVisualizationAssembly {
    @Override
    public void assemble(WidgetGenerationContext context) {
        ChartType chartType = context.getChartType();
        if (chartType == ChartType.SERIES_LINE || chartType == ChartType.SERIES_COLUMN) {
            Intention currentIntention = context.getCurrentIntention();
            final List<Calculation> calculationList = currentIntention.getCalculation_list();
            // A single calculation has nothing to split across two axes, so the widget keeps its
            // default axis.
            if (calculationList.size() > 1) {
                final List<Calculation> proportionCalculations = calculationList.stream().filter(DualAxisWidgetAssembly::isProportion).collect(Collectors.toList());
                // Only a mixed list gets a right axis: with 3 calculations of which 1 is a
                // proportion, 1 < 3 and the list is non-empty, so it proceeds. With 3 of 3
                // proportions, or with none, nothing changes.
                if (proportionCalculations.size() < calculationList.size() && !proportionCalculations.isEmpty()) {
                    TableWidgetBean widget = context.getWidget();
                    ViewAttrBean viewAttr = widget.getViewAttr();
                    final ValueAxisStyleBean right = new ValueAxisStyleBean();
                    // The label and title are built fresh on each call, so no style object is
                    // shared between widgets.
                    final AxisLabelStyleBean label = getAxisLabelStyleBean();
                    right.setLabel(label);
                    final AxisTitleStyleBean title = getAxisTitleStyleBean(proportionCalculations);
                    right.setTitle(title);
                    // This value is passed down to the dimension marking below, so the axis and
                    // the marked dimensions always carry the same name.
                    String rightAxisName = "1";
                    right.setSharedAxis(rightAxisName);
                    right.setSharedDomain(true);
                    final AxisScaleStyleBean customScale = new AxisScaleStyleBean();
                    right.setCustomScale(customScale);

                    viewAttr.getViews().setRight(right);

                    // Runs after the right axis is attached; without it the axis exists but no
                    // series refers to its name.
                    markRightValueAxisInProportionCalculations(context, widget, proportionCalculations, currentIntention, rightAxisName);
                }
            }
        }
    }

    /**
     * Proportion calculations whose metric is not a MetricModel, or whose table field cannot be
     * resolved, are skipped. Their series stay on the default axis. Every dimension is scanned for
     * each calculation, so one calculation can mark several dimensions. Any value axis already set
     * on a matched dimension is replaced, not merged.
     */
    private static void markRightValueAxisInProportionCalculations(WidgetGenerationContext context, TableWidgetBean widget, List<Calculation> proportionCalculations, Intention currentIntention, String rightAxisName) {
        final Map<String, WidgetDimensionBean> dimensions = widget.getDimensions();
        for (Calculation proportionCalculation : proportionCalculations) {
            MetricBase metric = proportionCalculation.getMetric();
            if (metric instanceof MetricModel) {
                final Optional<TableFieldInfo> tableFieldInfoByName = context.getTableFieldInfoByName(((MetricModel) metric).getDefault_table(), ((MetricModel) metric).getTable_field());
                if (tableFieldInfoByName.isPresent()) {
                    TableFieldInfo tableFieldInfo = tableFieldInfoByName.get();
                    for (WidgetDimensionBean dimensionBean : dimensions.values()) {
                        // The origin info is looked up by each dimension's field id and given to
                        // the matcher alongside the calculation and field.
                        final AddCalculatedColumnOriginInfoBean addCalculatedColumnOriginInfoBean = context.getAddCalculatedColumnOriginInfoBean(dimensionBean.getFieldId());
                        if (WidgetGeneratorUtils.isWidgetDimensionBeanEqualsCalculation(proportionCalculation, dimensionBean, tableFieldInfo, currentIntention, addCalculatedColumnOriginInfoBean)) {
                            ValueAxisStyleBean valueAxis = new ValueAxisStyleBean();
                            valueAxis.setSharedAxis(rightAxisName);
                            dimensionBean.getSettings().setValueAxis(valueAxis);
                        }
                    }
                }
            }
        }
    }

    @NotNull
    private static AxisLabelStyleBean getAxisLabelStyleBean() {
        // The label is displayed, uses an automatic 11-point font and has no rotation.
        final AxisLabelStyleBean label = new AxisLabelStyleBean();
        label.setDisplayed(true);
        final FontStyleBean fontStyle = new FontStyleBean();
        fontStyle.setAuto(true);
        fontStyle.setFontFamily("PingFangSC-Regular,Microsoft YaHei,Monaco,Arial regular,Verdana regular,sans-serif");
        fontStyle.setFontSize(11);
        label.setFontStyle(fontStyle);
        label.setRotation(0);
        return label;
    }

    @NotNull
    private static AxisTitleStyleBean getAxisTitleStyleBean(List<Calculation> proportionCalculations) {
        final AxisTitleStyleBean title = new AxisTitleStyleBean();
        title.setDisplayed(true);
        final FontStyleBean font = new FontStyleBean();
        font.setAuto(true);
        font.setFontFamily("PingFangSC-Regular,Microsoft YaHei,Monaco,Arial regular,Verdana regular,sans-serif");
        font.setFontSize(12);
        title.setFontStyle(font);
        title.setTitle(proportionCalculations.stream().map(Calculation::getDisplay_mention).collect(Collectors.joining("/")));
        return title;
    }

    /**
     * Five calculation types count as proportions; any other type, including a null one, yields
     * false.
     */
    private static boolean isProportion(Calculation calculation) {
        return calculation.getCalc_type() == CalcType.YOY_RATE
                || calculation.getCalc_type() == CalcType.YOY_GROWTH
                || calculation.getCalc_type() == CalcType.MOM_RATE
                || calculation.getCalc_type() ==  CalcType.MOM_GROWTH
                || calculation.getCalc_type() ==  CalcType.PROPORTION;
    }
}
