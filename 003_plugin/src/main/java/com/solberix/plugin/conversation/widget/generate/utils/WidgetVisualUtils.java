/*
 * Static helpers that style chart widgets built from a conversation intention.
 * dualAxisWidgetAssembly adds a right value axis only when the intention mixes ratio-type
 * calculations (year-on-year, month-on-month, proportion) with other calculations. It then tags
 * each widget dimension that matches a ratio calculation with a value axis that shares the right
 * axis's key "1". setTitle works on its own: it fills a dimension's category-axis title and label
 * styling, creating any missing nested settings beans along the way.
 */
package com.solberix.plugin.conversation.widget.generate.utils;

import com.solberix.dashboard.api.bean.widget.chart.FontStyleBean;
import com.solberix.dashboard.api.bean.widget.chart.IntervalBean;
import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.bean.widget.dimension.chart.DimensionSettingsBean;
import com.solberix.dashboard.api.bean.widget.dimension.chart.axis.AxisLabelStyleBean;
import com.solberix.dashboard.api.bean.widget.dimension.chart.axis.AxisScaleStyleBean;
import com.solberix.dashboard.api.bean.widget.dimension.chart.axis.AxisTitleStyleBean;
import com.solberix.dashboard.api.bean.widget.dimension.chart.axis.CategoryAxisStyleBean;
import com.solberix.dashboard.api.bean.widget.dimension.chart.axis.ValueAxisStyleBean;
import com.solberix.dashboard.api.bean.widget.setting.table.ViewAttrBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.plugin.ai.base.model.intent.Calculation;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.conversation.model.intent.MetricBase;
import com.solberix.plugin.ai.base.model.intent.MetricModel;
import com.solberix.plugin.ai.base.model.intent.base.CalcType;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.solberix.plugin.conversation.widget.generate.bean.AddCalculatedColumnOriginInfoBean;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * 文件描述：组件可视化组装工具类
 *
 */
public class WidgetVisualUtils {

    /**
     * Acts only if there are at least two calculations, at least one of them ratio-type, and not
     * all of them ratio-type. Example: [sum of sales, YOY_RATE of sales] gets a right axis;
     * [YOY_RATE, MOM_RATE] and a single calculation get nothing.
     */
    public static void dualAxisWidgetAssembly(WidgetGenerationContext context) {
        //1、先检查意图中是否有至少2种指标且是否有计算字段是依照环比、同比或占比计算的
        Intention currentIntention = context.getCurrentIntention();
        // The calculation list must be non-null, because size() is called on it directly.
        List<Calculation> calculationList = currentIntention.getCalculation_list();
        //2、查找对应指标下使用的计算字段
        if (calculationList.size() > 1) {
            List<Calculation> proportionCalculations = calculationList.stream().filter(WidgetVisualUtils::isProportion).collect(Collectors.toList());
            //指标计算字段不能全为同环比
            if (proportionCalculations.size() < calculationList.size()) {
                if (!proportionCalculations.isEmpty()) {
                    //3、增加右侧坐标轴设置
                    TableWidgetBean widget = context.getWidget();
                    // viewAttr and its views must be non-null, and any existing right axis is
                    // replaced.
                    ViewAttrBean viewAttr = widget.getViewAttr();
                    ValueAxisStyleBean right = new ValueAxisStyleBean();
                    AxisLabelStyleBean label = getAxisLabelStyleBean();
                    right.setLabel(label);
                    AxisTitleStyleBean title = getAxisTitleStyleBean(proportionCalculations);
                    right.setTitle(title);

                    // The same key is written onto each matching dimension's value axis, which
                    // links those series to this right axis.
                    String rightAxisName = "1";
                    right.setSharedAxis(rightAxisName);
                    right.setSharedDomain(true);
                    // A freshly constructed scale with default values.
                    AxisScaleStyleBean customScale = new AxisScaleStyleBean();
                    right.setCustomScale(customScale);
                    viewAttr.getViews().setRight(right);

                    //4、对proportionCalculation另外设置右轴坐标
                    markRightValueAxisInProportionCalculations(context, widget, proportionCalculations, currentIntention, rightAxisName);
                }
            }
        }
    }

    /**
     * Label that is shown, unrotated, with an automatic 11-point font.
     */
    @NotNull
    private static AxisLabelStyleBean getAxisLabelStyleBean() {
        AxisLabelStyleBean label = new AxisLabelStyleBean();
        label.setDisplayed(true);
        FontStyleBean fontStyle = new FontStyleBean();
        fontStyle.setAuto(true);
        fontStyle.setFontFamily("PingFangSC-Regular,Microsoft YaHei,Monaco,Arial regular,Verdana regular,sans-serif");
        fontStyle.setFontSize(11);
        label.setFontStyle(fontStyle);
        label.setRotation(0);
        return label;
    }

    /**
     * Title that is shown, with an automatic 12-point font; its text joins the display mentions
     * with "/". For example, mentions "YoY growth" and "Share" give "YoY growth/Share".
     */
    @NotNull
    private static AxisTitleStyleBean getAxisTitleStyleBean(List<Calculation> proportionCalculations) {
        AxisTitleStyleBean title = new AxisTitleStyleBean();
        title.setDisplayed(true);
        FontStyleBean titleFont = new FontStyleBean();
        titleFont.setAuto(true);
        titleFont.setFontFamily("PingFangSC-Regular,Microsoft YaHei,Monaco,Arial regular,Verdana regular,sans-serif");
        titleFont.setFontSize(12);
        title.setFontStyle(titleFont);
        title.setTitle(proportionCalculations.stream().map(Calculation::getDisplay_mention).collect(Collectors.joining("/")));
        return title;
    }

    /**
     * Exactly these five calculation types count as ratio-type; any other type, including null,
     * returns false.
     */
    private static boolean isProportion(Calculation calculation) {
        return calculation.getCalc_type() == CalcType.YOY_RATE
                || calculation.getCalc_type() == CalcType.YOY_GROWTH
                || calculation.getCalc_type() == CalcType.MOM_RATE
                || calculation.getCalc_type() == CalcType.MOM_GROWTH
                || calculation.getCalc_type() == CalcType.PROPORTION;
    }

    /**
     * Only MetricModel metrics are handled. A metric whose default table and table field resolve
     * to no field info is skipped. Otherwise every widget dimension is compared with the
     * calculation, and each match (several can match) gets a new value axis that carries only the
     * shared-axis key and replaces any earlier one.
     */
    private static void markRightValueAxisInProportionCalculations(WidgetGenerationContext context, TableWidgetBean widget, List<Calculation> proportionCalculations, Intention currentIntention, String rightAxisName) {
        Map<String, WidgetDimensionBean> dimensions = widget.getDimensions();
        for (Calculation proportionCalculation : proportionCalculations) {
            MetricBase metric = proportionCalculation.getMetric();
            if (metric instanceof MetricModel) {
                Optional<TableFieldInfo> tableFieldInfoByName = context.getTableFieldInfoByName(((MetricModel) metric).getDefault_table(), ((MetricModel) metric).getTable_field());
                if (tableFieldInfoByName.isPresent()) {
                    TableFieldInfo tableFieldInfo = tableFieldInfoByName.get();
                    for (WidgetDimensionBean dimensionBean : dimensions.values()) {
                        // The origin info is looked up per dimension by its field id and passed to
                        // the comparison together with the resolved table field info.
                        AddCalculatedColumnOriginInfoBean addCalculatedColumnOriginInfoBean = context.getAddCalculatedColumnOriginInfoBean(dimensionBean.getFieldId());
                        if (WidgetGeneratorUtils.isWidgetDimensionBeanEqualsCalculation(proportionCalculation, dimensionBean, tableFieldInfo, currentIntention, addCalculatedColumnOriginInfoBean)) {
                            ValueAxisStyleBean valueAxis = new ValueAxisStyleBean();
                            valueAxis.setSharedAxis(rightAxisName);
                            // Requires the dimension's settings to exist; unlike setTitle, this
                            // path does not create them.
                            dimensionBean.getSettings().setValueAxis(valueAxis);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each nested bean is created only when null, and the styling values are then overwritten on
     * every call, so calling it again has no further effect.
     */
    public static void setTitle(WidgetDimensionBean widgetDimensionBean) {
        DimensionSettingsBean settings = widgetDimensionBean.getSettings();
        if (settings == null) {
            settings = new DimensionSettingsBean();
            widgetDimensionBean.setSettings(settings);
        }
        CategoryAxisStyleBean categoryAxis = settings.getCategoryAxis();
        if (categoryAxis == null) {
            categoryAxis = new CategoryAxisStyleBean();
            settings.setCategoryAxis(categoryAxis);
        }
        AxisTitleStyleBean axisTitleStyleBean = categoryAxis.getTitle();
        if (axisTitleStyleBean == null) {
            axisTitleStyleBean = new AxisTitleStyleBean();
            categoryAxis.setTitle(axisTitleStyleBean);
        }
        // The category-axis title is hidden, but its font is still set to automatic 12-point.
        axisTitleStyleBean.setDisplayed(false);
        FontStyleBean fontStyle = axisTitleStyleBean.getFontStyle();
        if (fontStyle == null) {
            fontStyle = new FontStyleBean();
            axisTitleStyleBean.setFontStyle(fontStyle);
        }
        fontStyle.setAuto(true);
        fontStyle.setFontSize(12);
        fontStyle.setFontFamily("PingFangSC-Regular,Microsoft YaHei,Monaco,Arial regular,Verdana regular,sans-serif");
        fontStyle.setFontColor("");
        fontStyle.setItalic(false);
        fontStyle.setFontBold(false);
        AxisLabelStyleBean label = categoryAxis.getLabel();
        if (label == null) {
            label = new AxisLabelStyleBean();
            categoryAxis.setLabel(label);
        }
        label.setAutoWrap(false);
        label.setDisplayed(true);
        FontStyleBean labelFontStyle = label.getFontStyle();
        if (labelFontStyle == null) {
            labelFontStyle = new FontStyleBean();
            label.setFontStyle(labelFontStyle);
        }
        // Unlike the title font, the label font has auto turned off and uses fixed values:
        // Verdana, #091e40, 12-point, not italic, not bold.
        labelFontStyle.setAuto(false);
        labelFontStyle.setFontFamily("Verdana");
        labelFontStyle.setFontColor("#091e40");
        labelFontStyle.setFontSize(12);
        labelFontStyle.setItalic(false);
        labelFontStyle.setFontBold(false);
        label.setRotation(0);
        // The "interval" display type goes with an interval bean set to automatic below.
        label.setDisplayType("interval");
        IntervalBean interval = label.getInterval();
        if (interval == null) {
            interval = new IntervalBean();
            label.setInterval(interval);
        }
        interval.setAuto(true);
    }
}
