/*
 * Describes one dashboard as a search document. Every field carries @ESColumn: id is a KEYWORD;
 * the widget lists and tables are NESTED lists of the sibling entity types; title, pathList and
 * tags get HIGH boost. subjectName and name use the annotation's defaults. So one dashboard
 * document holds its date, dimension, metric, text, chart and tab widgets and its tables.
 */
package com.solberix.plugin.chat.dashboard.es.mapping.entity;

import com.solberix.plugin.chat.dashboard.es.ESColumn;
import com.solberix.plugin.chat.dashboard.es.search.SearchBoost;
import lombok.Data;

import java.util.List;

@Data
public class SubjectDashboardESEntity implements ESEntity {
    /**
     * 看板ID
     */
    @ESColumn(type = ESColumn.Type.KEYWORD)
    private String id;

    /**
     * 看板名称
     */
    @ESColumn()
    private String subjectName;

    /**
     * 看板标题
     */
    @ESColumn(boost = SearchBoost.HIGH)
    private String title;

    /**
     * 看板内容名称
     */
    @ESColumn()
    private String name;

    /**
     * 看板日期控件属性
     */
    @ESColumn(type = ESColumn.Type.NESTED)
    private List<DateFilterWidgetESEntity> dateFilters;
    /**
     * 看板维度控件属性
     */
    @ESColumn(type = ESColumn.Type.NESTED)
    private List<DimensionFilterWidgetESEntity> dimensionFilters;

    /**
     * 看板指标控件属性
     */
    @ESColumn(type = ESColumn.Type.NESTED)
    private List<MetricFilterWidgetESEntity> metricFilters;

    /**
     * 看板文本控件属性
     */
    @ESColumn(type = ESColumn.Type.NESTED)
    private List<TextWidgetESEntity> textWidgets;

    /**
     * 看板图表控件属性
     */
    @ESColumn(type = ESColumn.Type.NESTED)
    private List<ChartWidgetESEntity> chartWidgets;

    /**
     * 看板标签页控件属性
     */
    @ESColumn(type = ESColumn.Type.NESTED)
    private List<TabWidgetESEntity> tabWidgets;

    /**
     * 路径信息
     */
    @ESColumn(boost = SearchBoost.HIGH)
    private String pathList;

    /**
     * 表信息
     */
    @ESColumn(type = ESColumn.Type.NESTED)
    private List<TableESEntity> tables;

    /**
     * 标签信息
     */
    @ESColumn(boost = SearchBoost.HIGH)
    private String tags;

}
