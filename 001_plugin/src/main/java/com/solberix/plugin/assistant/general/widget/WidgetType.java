/*
 * Turns numeric widget type codes into Chinese display names, with a nested lookup that gives
 * chart widgets a name for their specific chart kind. getNameFromWidgetBean reads the bean's code.
 * For the chart code it casts the bean to VanChartWidgetBean and resolves its chart-type string
 * through ChartType; for any other code it scans the outer constants. fromType maps a code back to
 * its constant. Every lookup is a linear scan over values() and yields null when nothing matches.
 */
package com.solberix.plugin.assistant.general.widget;

import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.chart.VanChartWidgetBean;

/**
 * The codes are not contiguous: 1, 2, 4 and 5 are used, so a code of 3 matches no constant and
 * both lookups return null for it.
 */
public enum WidgetType {
    /**
     * 分组表
     */
    GROUP(1,"分组表"),
    /**
     * 交叉表
     */
    CROSS(2,"交叉表"),
    /**
     * 明细表
     */
    DETAIL(4,"明细表"),
    /**
     * 图表
     */
    CHART(5,"图表");
    /**
     * Int值
     */
    private final int type;
    /**
     * 名称
     */
    private final String name;

    WidgetType(int type, String name) {
        this.type = type;
        this.name = name;
    }

    /**
     * Requires a non-null bean. For example, a bean of type 2 returns 交叉表, while a bean of type 5
     * with chart type pie returns 饼图 through ChartType.
     */
    public static String getNameFromWidgetBean(WidgetBean widgetBean) {
        WidgetType[] widgetTypes = WidgetType.values();
        int type = widgetBean.getType();
        // The chart branch returns before the loop, so this method never yields CHART's own name
        // 图表, and an unknown chart string gives null rather than falling back to it. Beans with
        // code 5 must be VanChartWidgetBean instances, or the cast throws ClassCastException.
        if (type == CHART.type) {
            String chartType = ((VanChartWidgetBean) widgetBean).getChartType();
            return ChartType.getNameFromType(chartType);
        }
        for (WidgetType widgetType : widgetTypes) {
            if (widgetType.type == type) {
                return widgetType.name;
            }
        }
        return null;
    }


    /**
     * 类型不匹配时返回null
     * @param type 控件类型int码
     * @return 控件类型
     */
    public static WidgetType fromType(int type) {
        // Scans all constants in declaration order; the codes are distinct, so at most one
        // constant can match.
        for(WidgetType widgetType: WidgetType.values()) {
            if(widgetType.type == type) {
                return widgetType;
            }
        }
        return null;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     * Package-private mapping from the chart-type string stored on a chart widget to its Chinese
     * display name.
     */
    enum ChartType {
        /**
         * 自定义图表
         */
        CUSTOM("custom","自定义图表"),
        /**
         * kpi指标卡
         */
        KPI_CARD("kpiCard", "kpi指标卡"),
        /**
         * 分区柱形图
         */
        SLICE_COLUMN("sliceColumn", "分区柱形图"),
        /**
         * 堆积柱形图
         */
        STACK_COLUMN("stackColumn", "堆积柱形图"),
        /**
         * 多系列柱形图
         */
        SERIES_COLUMN("seriesColumn", "多系列柱形图"),
        /**
         * 对比条形图
         */
        COMPARE_COLUMN("compareColumn","对比条形图"),
        /**
         * 瀑布图
         **/
        WATER_FALL("waterFall", "瀑布图"),
        /**
         * 分区折线图
         */
        SLICE_LINE("sliceLine", "分区折线图"),
        /**
         * 多系列折线图
         */
        SERIES_LINE("seriesLine", "多系列折线图"),
        /**
         * 折线雷达图
         */
        RADAR("radar", "折线雷达图"),
        /**
         * 范围面积图
         */
        RANGE_AREA("rangeArea", "范围面积图"),
        /**
         * 仪表盘
         */
        GAUGE("gauge", "仪表盘"),
        /**
         * 饼图
         */
        PIE("pie", "饼图"),
        /**
         * 玫瑰图
         */
        ROSE("rose", "玫瑰图"),
        /**
         * 多层饼图
         */
        MULTI_PIE("multiPie", "多层饼图"),
        /**
         * 散点图
         */
        POINT("point", "散点图"),
        /**
         * 聚合气泡图
         */
        BUBBLE("bubble", "聚合气泡图"),
        /**
         * 区域地图
         */
        AREA_MAP("areaMap", "区域地图"),
        /**
         * 点地图
         */
        POINT_MAP("pointMap", "点地图"),
        /**
         * 流向地图
         */
        LINE_MAP("lineMap", "流向地图"),
        /**
         * 热力地图
         */
        HEAT_MAP("heatMap", "热力地图"),
        /**
         * 热力区域图
         */
        HEAT("heat", "热力区域图"),
        /**
         * 颜色表格
         */
        TABLE("table", "颜色表格"),
        /**
         * 迷你图
         */
        MINI("mini", "迷你图"),
        /**
         * 矩形树图
         */
        RECT_TREE("rectTree", "矩形树图"),
        /**
         * 词云
         */
        WORD_CLOUD("wordCloud", "词云"),
        /**
         * 漏斗图
         */
        FUNNEL("funnel", "漏斗图"),
        /**
         * 箱型图
         */
        BOX("box", "箱型图"),
        /**
         * 桑葚图
         */
        SANKEY("sankey", "桑葚图"),
        /**
         * echarts图
         */
        ECHARTS_INTEGRATION("echarts_integration", "Echarts"),
        /**
         * geovisearth图
         */
        GEOVISEARTH_INTEGRATION("geovisearch_integration", "Geovisearch");


        /**
         * 图表类型，表中type字段
         */
        private final String type;
        /**
         * 中文名
         */
        private final String name;

        ChartType(String type, String name) {
            this.type = type;
            this.name = name;
        }

        /**
         * The comparison is chartType.type.equals(type), so matching is case-sensitive and a null
         * argument finds nothing: pie gives 饼图, but Pie or null give null.
         */
        static String getNameFromType(String type) {
            for (ChartType chartType : values()) {
                if (chartType.type.equals(type)) {
                    return chartType.name;
                }
            }
            return null;
        }


    }
}
