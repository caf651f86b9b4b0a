/*
 * For pie charts only, rewrites the widget's "graphic" geometry so the pie gets a fixed radius and
 * a custom HTML label. assemble checks the chart type, fetches the GeomAttr stored under
 * "graphic", and then calls setSizeAttr and setLabel on it. The label is built from the label's
 * own dimension ids, in their list order. Each id becomes one block holding a JSON-like
 * placeholder: number-typed dimensions use the metric template, and other dimensions embed their
 * name both plain and URL-encoded. The blocks are joined and wrapped in one outer div, which
 * replaces the label content.
 */
package com.solberix.plugin.conversation.widget.generate.assembly.visual;

import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.bean.widget.geom.GeomAttr;
import com.solberix.dashboard.api.bean.widget.geom.attr.label.LabelAttr;
import com.solberix.dashboard.api.bean.widget.geom.attr.size.PieSizeAttr;
import com.solberix.dashboard.api.bean.widget.geom.attr.size.SizeAttr;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.impl.utils.WidgetDimensionUtils;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.solberix.plugin.conversation.widget.generate.assembly.WidgetVisualizationAssembly;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 文件描述：饼图样式优化
 *
 */
@AutoBind
public class WidgetPieStyleAssembly implements WidgetVisualizationAssembly {
    /**
     * Outer wrapper with a single %s slot that receives every block concatenated.
     */
    public static final String LABEL_OUTER = "<div style=\"background:\" class=\"fm-block-wrapper\">%s</div>";
    public static final String FM_BLOCK_CONTAINER = "<div class=\"fm-block-container\"><p class=\"align-center\"><span style=\"font-family: Verdana\"><span style=\"color: #3d4d68\">%s</span></span></p></div>";
    /**
     * Four slots, in order: alt (raw name), name (URL-encoded name), data-id, and data-name (raw
     * name again).
     */
    public static final String DIMENSION_VALUE_IN_LABEL = "${\"alt\":\"%s\",\"name\":\"%s\",\"data-id\":\"%s\",\"data-is-insert-param\":\"true\",\"data-name\":\"%s\"}";
    /**
     * Already percent-encoded, so it is put into the name slot as-is, the same way dimension
     * placeholders carry an encoded name.
     */
    public static final String METRIC_NAME = "%E6%8C%87%E6%A0%87%E6%B1%87%E6%80%BB%E5%80%BC";
    /**
     * Two slots, name and data-id; unlike the dimension template it has a fixed alt and no
     * data-name.
     */
    public static final String METRIC_VALUE_IN_LABEL = "${\"alt\":\"指标汇总值\",\"name\":\"%s\",\"data-id\":\"%s\",\"data-is-insert-param\":\"true\"}";


    @Override
    public void assemble(WidgetGenerationContext context) {
        // Widgets of any other chart type leave this assembly unchanged.
        if (context.getChartType() == ChartType.PIE) {
            TableWidgetBean tableWidgetBean = context.getWidget();
            // Requires the chart attributes to hold a GeomAttr under "graphic"; another type there
            // fails the cast with ClassCastException.
            GeomAttr graphic = (GeomAttr) tableWidgetBean.getSettings().getChartAttr().get("graphic");
            setSizeAttr(graphic);
            setLabel(graphic, tableWidgetBean);
        }
    }

    /**
     * The label must already exist; unlike the size attributes, it is not created when absent. It
     * is flagged as modified and non-automatic before its content is written.
     */
    private static void setLabel(GeomAttr graphic, TableWidgetBean tableWidgetBean) {
        LabelAttr label = graphic.getLabel();
        label.setHasModified(true);
        label.setAuto(false);
        setLabelContent(label, tableWidgetBean);
    }

    private static void setLabelContent(LabelAttr label, TableWidgetBean tableWidgetBean) {
        List<String> dimensionIds = label.getDimensionIds();
        Map<String, WidgetDimensionBean> dimensions = tableWidgetBean.getDimensions();
        // An id missing from the widget's dimension map maps to null, and the later getType call
        // then throws a NullPointerException.
        List<WidgetDimensionBean> widgetDimensionBeans = dimensionIds.stream().map(dimensions::get).collect(Collectors.toList());
        String containersStr = widgetDimensionBeans.stream().map(dimension -> {
            //1、指标汇总值
            if (WidgetDimensionUtils.isNumber(dimension.getType())) {
                String metricValue = String.format(METRIC_VALUE_IN_LABEL, METRIC_NAME, dimension.getId());
                return String.format(FM_BLOCK_CONTAINER, metricValue);
            } else {
                //2、维度字段
                String name = dimension.getName();
                try {
                    // For example, the name "Sales Region" encodes to "Sales+Region", because
                    // URLEncoder turns spaces into '+'.
                    String encodeName = URLEncoder.encode(name, StandardCharsets.UTF_8.toString());
                    String dimensionValue = String.format(DIMENSION_VALUE_IN_LABEL, name, encodeName, dimension.getId(), name);
                    return String.format(FM_BLOCK_CONTAINER, dimensionValue);
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
            }
        }).collect(Collectors.joining(""));

        // With no label dimension ids the result is the outer div around empty content.
        String labelOuter = String.format(LABEL_OUTER, containersStr);
        label.setContent(labelOuter);
    }


    /**
     * Creates size and pieRadius when they are missing, then overwrites them with fixed values on
     * every call, so repeated calls give the same result.
     */
    private static void setSizeAttr(GeomAttr graphic) {
        SizeAttr size = graphic.getSize();
        if (size == null) {
            size = new SizeAttr();
            graphic.setSize(size);
        }
        size.setHasModified(true);
        PieSizeAttr pieRadius = size.getPieRadius();
        if (pieRadius == null) {
            pieRadius = new PieSizeAttr();
            size.setPieRadius(pieRadius);
        }
        // Every slice uses the same radius of 0.69, with an inner radius ratio of 0.0.
        pieRadius.setSameRadius(true);
        pieRadius.setRadius(0.69);
        pieRadius.setInnerRadiusRatio(0.0);

        size.setFunnelHeight(-1.0);
        // The slider position equals the 0.69 radius set above, and the default size value is
        // 0.85.
        size.setLastSliderPosition(0.69);
        size.setDefaultSizeValue(0.85);
    }
}
