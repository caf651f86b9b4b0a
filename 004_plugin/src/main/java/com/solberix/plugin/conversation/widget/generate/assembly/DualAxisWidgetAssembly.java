/*
 * Puts percentage-style calculations on a second value axis for series line and series column
 * charts. It acts only when the current intention has more than one calculation and some, but not
 * all, of them are year-on-year or month-on-month rates or growths, or proportions. It then builds
 * a right value axis with label and title styles, names it "1" and installs it on the widget's
 * view attributes. Finally it walks the widget's dimensions and, for each that matches a
 * percentage calculation, sets a value axis sharing that name; dimensions that match none are not
 * touched.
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
import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.model.intent.Calculation;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.intent.MetricBase;
import com.solberix.plugin.conversation.model.intent.MetricModel;
import com.solberix.plugin.conversation.model.intent.base.CalcType;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.solberix.plugin.conversation.widget.generate.utils.WidgetGeneratorUtils;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

@AutoBind
public class DualAxisWidgetAssembly implements WidgetVisualizationAssembly{

    @Override
    public void assemble(WidgetGenerationContext context) {
        ChartType chartType = context.getChartType();
        // Other chart types are returned unchanged.
        if(chartType != ChartType.SERIES_LINE && chartType != ChartType.SERIES_COLUMN){
            return;
        }
        Intention currentIntention = context.getCurrentIntention();
        List<Calculation> calculationList = currentIntention.getCalculation_list();
        if(calculationList.size()<=1){
            //只一个指标,直接不管
            return;
        }
        //先检测指标里面有没有百分比相关的,以及跟其他的冲突
        List<Calculation> proportionCalculations = calculationList.stream().filter(DualAxisWidgetAssembly::isProportion).collect(Collectors.toList());
        // A mix is required: if all calculations are percentage-like, or none are, nothing
        // changes. With three calculations, one proportion passes, while zero or three
        // percentage-like ones return.
        if(proportionCalculations.size()>=calculationList.size() || proportionCalculations.isEmpty()){
            return;
        }
        TableWidgetBean widget = context.getWidget();
        ViewAttrBean viewAttr = widget.getViewAttr();
        ValueAxisStyleBean right = new ValueAxisStyleBean();

        AxisLabelStyleBean label = getAxisLabelStyleBean();
        right.setLabel(label);
        AxisTitleStyleBean title = getAxisTitleStyleBean(proportionCalculations);
        right.setTitle(title);
        //标为右轴,这里直接设为1
        String rightAxisName = "1";
        right.setSharedAxis(rightAxisName);
        //共定义域
        right.setSharedDomain(true);

        AxisScaleStyleBean customScale = new AxisScaleStyleBean();
        right.setCustomScale(customScale);
        // The right axis is installed before any dimension is marked, so it is set even if no
        // dimension matches later.
        viewAttr.getViews().setRight(right);
        markRightValueAxisInProportionCalculations(context, widget, proportionCalculations, currentIntention, rightAxisName);
    }

    private static void markRightValueAxisInProportionCalculations(WidgetGenerationContext context, TableWidgetBean widget, List<Calculation> proportionCalculations, Intention currentIntention, String rightAxisName) {
        Map<String, WidgetDimensionBean> dimensions = widget.getDimensions();
        //获取百分比相关的所有计算
        for (Calculation proportionCalculation : proportionCalculations) {
            MetricBase metric = proportionCalculation.getMetric();
            // Only calculations whose metric is a MetricModel can be resolved to a table field;
            // the others are skipped.
            if(!(metric instanceof MetricModel)){
                continue;
            }
            // The field is looked up by the metric's default table and field name; an unresolved
            // field means its dimensions are not marked.
            Optional<TableFieldInfo> tableFieldInfoByName = context.getTableFieldInfoByName(((MetricModel) metric).getDefault_table(), ((MetricModel) metric).getTable_field());
            if(!tableFieldInfoByName.isPresent()){
                continue;
            }
            TableFieldInfo tableFieldInfo = tableFieldInfoByName.get();
            //设置轴为共轴
            for (WidgetDimensionBean value : dimensions.values()) {
                // A calculation may match several dimensions; each gets its own new
                // ValueAxisStyleBean, which replaces any value axis already set on that dimension.
                if (WidgetGeneratorUtils.isWidgetDimensionBeanEqualsCalculation(proportionCalculation, value, tableFieldInfo, currentIntention)) {
                    ValueAxisStyleBean valueAxis = new ValueAxisStyleBean();
                    valueAxis.setSharedAxis(rightAxisName);
                    value.getSettings().setValueAxis(valueAxis);
                }
            }
        }
    }

    @NotNull
    private static AxisLabelStyleBean getAxisLabelStyleBean() {
        AxisLabelStyleBean label = new AxisLabelStyleBean();
        label.setDisplayed(true);
        FontStyleBean fontStyle = new FontStyleBean();
        fontStyle.setAuto(true);
        fontStyle.setFontFamily("PingFangSC-Regular,Microsoft YaHei,Monaco,Arial regular,Verdana regular,sans-serif");
        // Labels use font size 11 and the title 12, with the same font family list.
        fontStyle.setFontSize(11);
        label.setFontStyle(fontStyle);
        label.setRotation(0);
        return label;
    }

    @NotNull
    private static AxisTitleStyleBean getAxisTitleStyleBean(List<Calculation> proportionCalculations) {
        //设置标题和样式
        AxisTitleStyleBean title = new AxisTitleStyleBean();
        title.setDisplayed(true);
        FontStyleBean titleFont = new FontStyleBean();
        titleFont.setAuto(true);
        titleFont.setFontFamily("PingFangSC-Regular,Microsoft YaHei,Monaco,Arial regular,Verdana regular,sans-serif");
        titleFont.setFontSize(12);
        title.setFontStyle(titleFont);
        // The title joins the display mentions of all percentage calculations with "/": mentions
        // "A" and "B" give "A/B".
        title.setTitle(proportionCalculations.stream().map(Calculation::getDisplay_mention).collect(Collectors.joining("/")));
        return title;
    }

    private static boolean isProportion(Calculation calculation) {
        // Exactly five calc types count as percentage-like; calculations of any other type are not
        // marked for the right axis.
        return calculation.getCalc_type()== CalcType.YOY_RATE || calculation.getCalc_type()== CalcType.YOY_GROWTH || calculation.getCalc_type()== CalcType.MOM_RATE || calculation.getCalc_type()== CalcType.MOM_GROWTH || calculation.getCalc_type()== CalcType.PROPORTION;
    }


}
