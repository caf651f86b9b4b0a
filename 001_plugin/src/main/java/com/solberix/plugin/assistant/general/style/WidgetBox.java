/*
 * Groups report widgets into indicator cards, analysis charts and detail tables, and asks one
 * ChartWidgetLayout for each widget's bounds as it is added. The layout is picked once from the
 * total field count of all analysis tables. Each layout call receives this box, so bounds, title
 * and ratio can depend on the box's current state. Use create before any put call, since a bare
 * constructor leaves the layout null. Call fit after all puts to pad the groups and stretch a
 * leftover table, then read the result from getAllWidget.
 */
package com.solberix.plugin.assistant.general.style;

import com.solberix.burger.api.response.configuration.report.WidgetIndexBean;
import com.solberix.dashboard.api.bean.report.widget.ReportInnerWidgetBean;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.style.Bounds;
import com.solberix.plugin.assistant.general.bean.AnalysisTableInfoBean;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 分析图表的各个区块的合理布局，确保图表与图表区域的填充相合
 */
@Data
public class WidgetBox {

    /**
     * Set only in create; every put method and the title and ratio getters delegate to it.
     */
    private ChartWidgetLayout layout;

    /**
     * Count of analysis tables given to create, which is not the total field count used to pick
     * the layout.
     */
    private int tableNum;

    private int screenWidth;

    private int screenHeight;

    //指标卡
    private List<WidgetBeanContainer> indicatorsCards = new ArrayList<>();

    //分析图表
    private List<WidgetBeanContainer> analysisCharts = new ArrayList<>();

    //详细表
    private List<WidgetBeanContainer> detailTables = new ArrayList<>();

    /**
     * Example: two tables with 3 and 4 fields give tableNum 2 and a layout from
     * fromDataFieldNum(7); an empty list gives 0 for both.
     */
    public static WidgetBox create(List<AnalysisTableInfoBean> analysisTableInfos, int screenWidth, int screenHeight) {
        WidgetBox box = new WidgetBox();
        box.layout = getChartWidgetLayout(analysisTableInfos);
        box.tableNum = analysisTableInfos.size();
        box.screenWidth = screenWidth;
        box.screenHeight = screenHeight;
        return box;
    }

    private static ChartWidgetLayout getChartWidgetLayout(List<AnalysisTableInfoBean> analysisTableInfos) {
        AtomicInteger allFieldNum = new AtomicInteger();
        // AtomicInteger serves as a mutable counter because a local captured by the lambda must be
        // effectively final.
        analysisTableInfos.forEach(analysisTableInfo -> allFieldNum.addAndGet(analysisTableInfo.getFieldInfos().size()));
        return ChartWidgetLayout.fromDataFieldNum(allFieldNum.get());
    }

    public void putIndicatorsCard(WidgetBean indicatorsCard) {
        WidgetBeanContainer container = new WidgetBeanContainer();
        container.setWidgetBean(indicatorsCard);
        // Cards are placed without a title, while charts and tables show one.
        container.setShowTitle(false);
        // The layout sees the box before this card is appended, so any card count it reads
        // excludes the new card.
        container.setBounds(layout.getIndicatorsCardBounds(this));
        indicatorsCards.add(container);
    }

    public void putAnalysisChart(WidgetBean analysisChart) {
        WidgetBeanContainer container = new WidgetBeanContainer();
        container.setWidgetBean(analysisChart);
        container.setShowTitle(true);
        container.setBounds(layout.getAnalysisChartBounds(this));
        analysisCharts.add(container);
    }

    public void putDetailTable(WidgetBean detailTable) {
        WidgetBeanContainer container = new WidgetBeanContainer();
        container.setWidgetBean(detailTable);
        container.setShowTitle(true);
        container.setBounds(layout.getDetailTableBounds(this));
        detailTables.add(container);
    }

    /**
     * Returns a new list in a fixed order: cards, then charts, then tables.
     */
    public List<WidgetBeanContainer> getAllWidget() {
        List<WidgetBeanContainer> result = new ArrayList<>();
        result.addAll(indicatorsCards);
        result.addAll(analysisCharts);
        result.addAll(detailTables);
        return result;
    }

    /**
     * Padding goes back through the put methods, so each clone gets its own bounds from the
     * layout.
     */
    public void fit() {
        if (!indicatorsCards.isEmpty()) {
            // Example: the layout wants 4 cards and 1 exists, so the loop adds three clones of it;
            // an empty group stays empty because there is nothing to copy.
            while (indicatorsCards.size() < layout.getIndicatorsCardNum()) {
                //复制最后一个指标卡，补齐到布局要求的数量
                WidgetBeanContainer widgetBeanContainer = indicatorsCards.get(indicatorsCards.size() - 1);
                putIndicatorsCard(widgetBeanContainer.widgetBean.clone());
            }
        }
        if (!analysisCharts.isEmpty()) {
            while (analysisCharts.size() < layout.getAnalysisChartNum()) {
                //复制最后一个分析图表，补齐到布局要求的数量
                WidgetBeanContainer widgetBeanContainer = analysisCharts.get(analysisCharts.size() - 1);
                putAnalysisChart(widgetBeanContainer.widgetBean.clone());
            }
        }
        // With an odd table count, such as 3, only the last table's width is set to screenWidth;
        // its other bounds stay as the layout gave them.
        if (detailTables.size() % 2 == 1) {
            detailTables.get(detailTables.size() - 1).getBounds().setWidth(screenWidth);
        }
    }

    public ReportInnerWidgetBean getTitleWidgetBean(String dashboardName) {
        return layout.getTitleWidget(this, dashboardName);
    }

    public double getLayoutRatio() {
        return layout.getLayoutRatio(this);
    }

    /**
     * Holds a widget with its placement and title flag; this class never sets widgetIndexBean.
     */
    @Data
    public static class WidgetBeanContainer {
        private WidgetBean widgetBean;
        private WidgetIndexBean widgetIndexBean;
        private Bounds bounds;
        private boolean showTitle;
    }
}
