/*
 * Styles line charts, both series and slice: every line attribute gets a hollow-circle curve and
 * fixed size values, every dimension gets a title from the shared visual utility, and when the
 * view has no right axis the left value axis gets fixed label, title and scale settings with the
 * metric names as its title. Series lines also set view type 1 and go through the same dual-axis
 * assembly used for series columns.
 */
package com.solberix.plugin.conversation.widget.generate.assembly.visual;

import com.solberix.dashboard.api.bean.widget.chart.FontStyleBean;
import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.bean.widget.dimension.chart.axis.AxisLabelStyleBean;
import com.solberix.dashboard.api.bean.widget.dimension.chart.axis.AxisScaleStyleBean;
import com.solberix.dashboard.api.bean.widget.dimension.chart.axis.AxisTitleStyleBean;
import com.solberix.dashboard.api.bean.widget.dimension.chart.axis.ValueAxisStyleBean;
import com.solberix.dashboard.api.bean.widget.geom.GeomAttr;
import com.solberix.dashboard.api.bean.widget.geom.LineAttr;
import com.solberix.dashboard.api.bean.widget.geom.attr.line.connect.LineConnectAttr;
import com.solberix.dashboard.api.bean.widget.geom.attr.line.connect.LineStyleAttr;
import com.solberix.dashboard.api.bean.widget.geom.attr.size.SizeAttr;
import com.solberix.dashboard.api.bean.widget.setting.table.ViewAttrSettingBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.impl.utils.WidgetDimensionUtils;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.solberix.plugin.conversation.widget.generate.assembly.WidgetVisualizationAssembly;
import com.solberix.plugin.conversation.widget.generate.utils.WidgetVisualUtils;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

@AutoBind
public class WidgetLineStyleAssembly implements WidgetVisualizationAssembly {

    @Override
    public void assemble(WidgetGenerationContext context) {
        if (context.getChartType() == ChartType.SERIES_LINE || context.getChartType() == ChartType.SLICE_LINE) {
            TableWidgetBean tableWidgetBean = context.getWidget();
            setChartAttrs(tableWidgetBean);
            Map<String, WidgetDimensionBean> dimensions = tableWidgetBean.getDimensions();
            // Titles are applied to every dimension, numeric or not, before the axis title is
            // built from the metric names.
            for (WidgetDimensionBean widgetDimensionBean : dimensions.values()) {
                WidgetVisualUtils.setTitle(widgetDimensionBean);
            }
            ViewAttrSettingBean viewAttrSettingBean = tableWidgetBean.getViewAttr().getViews();
            ValueAxisStyleBean left = viewAttrSettingBean.getLeft();
            ValueAxisStyleBean right = viewAttrSettingBean.getRight();
            // The left axis is restyled only when the right axis bean is null; with a right axis
            // present both are left as they are here.
            if (right == null) {
                setAxisStyle(left, dimensions.values());
            }
            //处理多轴
            if (context.getChartType() == ChartType.SERIES_LINE) {
                // Series lines get view type 1 and then the dual-axis assembly; slice lines stop
                // after the single-axis styling above.
                viewAttrSettingBean.setType(1);
                //左右坐标轴
                WidgetVisualUtils.dualAxisWidgetAssembly(context);
            }
        }
    }

    /**
     * Fills the given axis with a fixed Verdana 12 style in #5a687e for both label and title, with
     * no wrap, rotation, reversal or log scale, a shared domain, shared axis "0", and an invalid
     * custom scale with empty min, max and interval. Missing label, font, scale and title beans
     * are created first, so a bare axis bean is enough.
     */
    private static void setAxisStyle(ValueAxisStyleBean axisStyleBean, Collection<WidgetDimensionBean> dimensions) {
        AxisLabelStyleBean label = axisStyleBean.getLabel();
        if (label == null) {
            label = new AxisLabelStyleBean();
            axisStyleBean.setLabel(label);
        }
        label.setAutoWrap(false);
        label.setDisplayed(true);
        FontStyleBean labelFontStyle = label.getFontStyle();
        if (labelFontStyle == null) {
            labelFontStyle = new FontStyleBean();
            label.setFontStyle(labelFontStyle);
        }
        labelFontStyle.setAuto(false);
        labelFontStyle.setFontFamily("Verdana");
        labelFontStyle.setFontColor("#5a687e");
        labelFontStyle.setFontSize(12);
        labelFontStyle.setItalic(false);
        labelFontStyle.setFontBold(false);
        label.setRotation(0);
        axisStyleBean.setReversed(false);
        axisStyleBean.setLog(false);
        axisStyleBean.setSharedDomain(true);

        AxisScaleStyleBean customScale = axisStyleBean.getCustomScale();
        if (customScale == null) {
            customScale = new AxisScaleStyleBean();
            axisStyleBean.setCustomScale(customScale);
        }
        AxisTitleStyleBean axisTitleStyleBean = axisStyleBean.getTitle();
        if (axisTitleStyleBean == null) {
            axisTitleStyleBean = new AxisTitleStyleBean();
            axisStyleBean.setTitle(axisTitleStyleBean);
        }
        axisTitleStyleBean.setDisplayed(true);

        // The title lists each distinct metric name once, joined by slashes: numeric dimensions
        // named Sales, Profit, Sales give "Sales/Profit"; with no numeric dimension the title is
        // the empty string.
        String metrics = dimensions.stream().filter(d -> WidgetDimensionUtils.isNumber(d.getType()))
                .map(WidgetDimensionBean::getName).distinct().collect(Collectors.joining("/"));
        axisTitleStyleBean.setTitle(metrics);


        FontStyleBean fontStyle = axisTitleStyleBean.getFontStyle();
        if (fontStyle == null) {
            fontStyle = new FontStyleBean();
            axisTitleStyleBean.setFontStyle(fontStyle);
        }
        fontStyle.setAuto(false);
        fontStyle.setFontSize(12);
        fontStyle.setFontFamily("Verdana");
        fontStyle.setFontColor("#5a687e");
        fontStyle.setItalic(false);
        fontStyle.setFontBold(false);
        axisTitleStyleBean.setModified(false);
        axisStyleBean.setSharedAxis("0");
        axisStyleBean.setReversed(false);
        axisStyleBean.setLog(false);
        axisStyleBean.setSharedDomain(true);
        customScale.setValid(false);
        customScale.setMinScale("");
        customScale.setMaxScale("");
        customScale.setIntervalScale("");
    }

    /**
     * Only chart attributes that are LineAttr instances are changed; other geometry types in the
     * map are skipped.
     */
    private static void setChartAttrs(TableWidgetBean tableWidgetBean) {
        Map<String, GeomAttr> chartAttrMap = tableWidgetBean.getSettings().getChartAttr();
        for (GeomAttr geomAttr : chartAttrMap.values()) {
            if (geomAttr instanceof LineAttr) {
                LineAttr lineAttr = (LineAttr) geomAttr;
                setLineConnect(lineAttr);
                setSizeAttr(lineAttr);
            }
        }
    }

    /**
     * Writes fixed size values over whatever the attribute held and marks it as modified; the size
     * bean must already exist.
     */
    private static void setSizeAttr(LineAttr lineAttr) {
        SizeAttr size = lineAttr.getSize();
        size.setFunnelHeight(-1.0);
        size.setLineWidth(2.57);
        size.setHasModified(true);
        size.setLastSliderPosition(0.06);
        size.setDefaultSizeValue(1.725);
    }

    /**
     * A new line style object replaces any existing one on each call, so earlier settings on it
     * are discarded; the connect bean itself must already exist.
     */
    private static void setLineConnect(LineAttr lineAttr) {
        LineConnectAttr lineConnect = lineAttr.getLineConnect();
        LineStyleAttr lineStyleAttr = new LineStyleAttr();
        lineStyleAttr.setType("curve");
        lineConnect.setLine(lineStyleAttr);
        lineConnect.setMarker(true);
        lineConnect.setSymbol("circle_hollow");
    }
}
