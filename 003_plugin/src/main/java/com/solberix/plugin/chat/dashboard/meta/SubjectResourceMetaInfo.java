/*
 * Holds the metadata of a subject resource and turns it into two outputs: a search-index entity
 * and a multi-line text description. The nested Builder collects scalar fields and lists, sorting
 * generic widget metadata into per-kind lists by runtime type, then copies everything into a new
 * instance through the Lombok setters. toESEntity converts each child by calling that child's own
 * toESEntity and casting the result, and splits filters into date, dimension and metric lists.
 * toDescription reads the same lists to write a numbered summary.
 */
package com.solberix.plugin.chat.dashboard.meta;

import com.solberix.plugin.chat.dashboard.es.mapping.entity.ChartWidgetESEntity;
import com.solberix.plugin.chat.dashboard.es.mapping.entity.DateFilterWidgetESEntity;
import com.solberix.plugin.chat.dashboard.es.mapping.entity.DimensionFilterWidgetESEntity;
import com.solberix.plugin.chat.dashboard.es.mapping.entity.ESEntity;
import com.solberix.plugin.chat.dashboard.es.mapping.entity.MetricFilterWidgetESEntity;
import com.solberix.plugin.chat.dashboard.es.mapping.entity.SubjectDashboardESEntity;
import com.solberix.plugin.chat.dashboard.es.mapping.entity.TabWidgetESEntity;
import com.solberix.plugin.chat.dashboard.es.mapping.entity.TableESEntity;
import com.solberix.plugin.chat.dashboard.es.mapping.entity.TextWidgetESEntity;
import com.solberix.utils.CollectionUtils;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@Data
public class SubjectResourceMetaInfo implements MetaInfo {
    private String id;

    private String subjectId;

    private String subjectName;

    private String name;

    private String title;

    /**
     * Set by the Builder but read by neither conversion method below.
     */
    private SubjectResourceType resourceType;

    private List<FilterWidgetMetaInfo> filterInfos;

    private List<TextWidgetMetaInfo> textWidgetInfos;

    private List<ChartWidgetMetaInfo> chartWidgetInfos;

    private List<TabWidgetMetaInfo> tabWidgetInfos;

    /**
     * Carried through the Builder but not copied into the index entity or the description.
     */
    private List<WidgetAssociation> widgetAssociationList;

    /**
     * Stored comma-joined in the index entity and slash-joined in the description.
     */
    private List<String> pathList;

    private List<TableMetaInfo> tables;

    private List<String> tags;

    @Override
    public ESEntity toESEntity() {
        SubjectDashboardESEntity subjectDashboardESEntity = new SubjectDashboardESEntity();
        subjectDashboardESEntity.setId(getId());
        subjectDashboardESEntity.setSubjectName(getSubjectName());
        subjectDashboardESEntity.setName(getName());
        subjectDashboardESEntity.setTitle(getTitle());
        // For example ["sales", "q1"] is stored as "sales,q1"; an empty list gives an empty
        // string.
        subjectDashboardESEntity.setPathList(String.join(",", getPathList()));

        subjectDashboardESEntity.setTags(String.join(",", getTags()));

        // The cast assumes each table's toESEntity returns a TableESEntity; any other type fails
        // here with ClassCastException, and the same holds for the widget casts below.
        subjectDashboardESEntity.setTables(getTables().stream().map(t -> (TableESEntity) t.toESEntity()).collect(Collectors.toList()));

        subjectDashboardESEntity.setChartWidgets(getChartWidgetInfos().stream().map(c -> ((ChartWidgetESEntity) c.toESEntity())).collect(Collectors.toList()));

        subjectDashboardESEntity.setTextWidgets(getTextWidgetInfos().stream().map(t -> ((TextWidgetESEntity) t.toESEntity())).collect(Collectors.toList()));

        subjectDashboardESEntity.setTabWidgets(getTabWidgetInfos().stream().map(t -> ((TabWidgetESEntity) t.toESEntity())).collect(Collectors.toList()));

        // Filters are split by data type in three passes over one list; a filter whose type
        // matches none of DATE, DIMENSION or METRIC lands in no list and is dropped from the
        // entity.
        List<FilterWidgetMetaInfo> filterWidgetMetaInfos = getFilterInfos();
        List<DateFilterWidgetESEntity> dateFilters = filterWidgetMetaInfos.stream().filter(f -> f.getFilterDataType() == FilterWidgetMetaInfo.FilterDataType.DATE).map(f -> (DateFilterWidgetESEntity) f.toESEntity()).collect(Collectors.toList());
        List<DimensionFilterWidgetESEntity> dimensionFilters = filterWidgetMetaInfos.stream().filter(f -> f.getFilterDataType() == FilterWidgetMetaInfo.FilterDataType.DIMENSION).map(f -> (DimensionFilterWidgetESEntity) f.toESEntity()).collect(Collectors.toList());
        List<MetricFilterWidgetESEntity> metricFilters = filterWidgetMetaInfos.stream().filter(f -> f.getFilterDataType() == FilterWidgetMetaInfo.FilterDataType.METRIC).map(f -> (MetricFilterWidgetESEntity) f.toESEntity()).collect(Collectors.toList());
        subjectDashboardESEntity.setDateFilters(dateFilters);
        subjectDashboardESEntity.setDimensionFilters(dimensionFilters);
        subjectDashboardESEntity.setMetricFilters(metricFilters);

        return subjectDashboardESEntity;
    }

    @Override
    public String toDescription() {
        StringBuilder description = new StringBuilder();
        // A null title is written as "null"; path segments ["sales", "q1"] appear as "sales/q1".
        description.append("仪表板名称：").append(title).append("。").append("目录路径是：").append(String.join("/", pathList)).append("。");
        // The line break follows only the tag sentence, so with no tags the filter header
        // continues on the same line as the path.
        if (!tags.isEmpty()){
             description.append("标签为：").append(String.join(",", tags)).append("。").append("\n");
        }

        // The filter header is written even when there are no filters; each filter adds one line
        // of its field names.
        description.append("存在过滤：\n");
        for (int i = 0; i < filterInfos.size(); i++) {
            FilterWidgetMetaInfo filterWidgetMetaInfo = filterInfos.get(i);
            description.append(String.join("，", filterWidgetMetaInfo.getFieldNames()));
            description.append("；").append("\n");
        }

        if (CollectionUtils.isNotEmpty(chartWidgetInfos)){
            description.append("存在图表：").append("\n");
            // Charts are numbered from 1, using i+1.
            for (int i = 0; i < chartWidgetInfos.size(); i++) {
                ChartWidgetMetaInfo chartWidgetMetaInfo = chartWidgetInfos.get(i);
                description.append(i+1).append("、").append("名称为：").append(chartWidgetMetaInfo.getName()).append("，").append("备注为：").append(chartWidgetMetaInfo.getComment()).append("；").append("\n");
                description.append("指标：");
                // Only METRIC fields are listed, space-separated, and no line break follows them,
                // so the next chart's number starts on the same line.
                for (FieldMetaInfo fieldMeta : chartWidgetMetaInfo.getFieldMetas()) {
                    if (fieldMeta.getFieldType() == FieldMetaInfo.FieldType.METRIC){
                        description.append(fieldMeta.getFieldName()).append(" ");
                    }
                }
            }
        }

        if (CollectionUtils.isNotEmpty(textWidgetInfos)){
            // The leading line break closes the metric list of the last chart.
            description.append("\n").append("文本组件：").append("\n");
            for (int i = 0; i < textWidgetInfos.size(); i++) {
                TextWidgetMetaInfo textWidgetMetaInfo = textWidgetInfos.get(i);
                description.append(i+1).append("、").append("名称：").append(textWidgetMetaInfo.getName()).append("，");
                description.append("内容：").append(textWidgetMetaInfo.getText());
                description.append("；").append("\n");
            }
        }

        if (CollectionUtils.isNotEmpty(tabWidgetInfos)){
            // Unlike the text section, no line break comes first, so after charts with no text
            // widgets this header follows the last metric list directly.
            description.append("存在标签页：").append("\n");
            for (int i = 0; i < tabWidgetInfos.size(); i++) {
                TabWidgetMetaInfo tabWidgetMetaInfo = tabWidgetInfos.get(i);
                description.append(i+1).append("、").append("名称：").append(tabWidgetMetaInfo.getName()).append("，");
                List<TabWidgetMetaInfo.TabInfo> tabInfoList = tabWidgetMetaInfo.getTabInfoList();
                // Tab names joined by a full-width comma; a widget with no tabs gives an empty
                // string.
                description.append("标签页包括：").append( tabInfoList.stream().map(TabWidgetMetaInfo.TabInfo::getTabName).collect(Collectors.joining("，"))).append("；").append("\n");
            }
        }

        return description.toString();
    }

    /**
     * Fluent builder whose methods all return this; list fields start as empty ArrayLists so add
     * methods work without first setting a list.
     */
    public static class Builder {
        private String id;

        private String subjectId;

        private String title;

        private String name;

        private String subjectName;

        private SubjectResourceType resourceType;

        private List<FilterWidgetMetaInfo> filterInfos = new ArrayList<>();

        private List<TextWidgetMetaInfo> textWidgetInfos = new ArrayList<>();

        private List<ChartWidgetMetaInfo> chartWidgetInfos = new ArrayList<>();

        private List<TabWidgetMetaInfo> tabWidgetInfos = new ArrayList<>();

        private List<WidgetAssociation> widgetAssociationList = new ArrayList<>();

        private List<String> pathList = new ArrayList<>();

        private List<TableMetaInfo> tables = new ArrayList<>();

        private List<String> tags = new ArrayList<>();

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder subjectId(String subjectId) {
            this.subjectId = subjectId;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder subjectName(String subjectName) {
            this.subjectName = subjectName;
            return this;
        }

        /**
         * The argument named reportName is stored as name.
         */
        public Builder name(String reportName) {
            this.name = reportName;
            return this;
        }

        public Builder resourceType(SubjectResourceType resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        /**
         * Routes by runtime type to the matching add method; a widget of none of the four kinds,
         * or null, is dropped without error.
         */
        public Builder addWidgetInfo(WidgetMetaInfo widgetInfo) {
            if (widgetInfo instanceof FilterWidgetMetaInfo) {
                return addFilterInfo((FilterWidgetMetaInfo) widgetInfo);
            } else if (widgetInfo instanceof TextWidgetMetaInfo) {
                return addTextWidgetInfo((TextWidgetMetaInfo) widgetInfo);
            } else if (widgetInfo instanceof ChartWidgetMetaInfo) {
                return addChartWidgetInfo((ChartWidgetMetaInfo) widgetInfo);
            } else if (widgetInfo instanceof TabWidgetMetaInfo) {
                return addTabWidgetInfo((TabWidgetMetaInfo) widgetInfo);
            }
            return this;
        }

        public Builder widgetInfos(List<WidgetMetaInfo> widgetInfos) {
            // Each element is appended to the existing per-kind lists, so earlier adds are kept.
            widgetInfos.forEach(this::addWidgetInfo);
            return this;
        }

        public Builder filterInfos(List<FilterWidgetMetaInfo> filterInfos) {
            // Replaces the list by reference rather than copying it, so later addFilterInfo calls
            // write into the caller's list and a null argument makes them throw; the other list
            // methods behave the same.
            this.filterInfos = filterInfos;
            return this;
        }

        public Builder addFilterInfo(FilterWidgetMetaInfo filterInfo) {
            this.filterInfos.add(filterInfo);
            return this;
        }

        public Builder textWidgetInfos(List<TextWidgetMetaInfo> textWidgetInfos) {
            this.textWidgetInfos = textWidgetInfos;
            return this;
        }

        public Builder addTextWidgetInfo(TextWidgetMetaInfo textWidgetInfo) {
            this.textWidgetInfos.add(textWidgetInfo);
            return this;
        }

        public Builder chartWidgetInfos(List<ChartWidgetMetaInfo> chartWidgetInfos) {
            this.chartWidgetInfos = chartWidgetInfos;
            return this;
        }

        public Builder addChartWidgetInfo(ChartWidgetMetaInfo chartWidgetInfo) {
            this.chartWidgetInfos.add(chartWidgetInfo);
            return this;
        }

        public Builder tabWidgetInfos(List<TabWidgetMetaInfo> tabWidgetInfos) {
            this.tabWidgetInfos = tabWidgetInfos;
            return this;
        }

        public Builder addTabWidgetInfo(TabWidgetMetaInfo tabWidgetInfo) {
            this.tabWidgetInfos.add(tabWidgetInfo);
            return this;
        }

        public Builder widgetAssociationList(List<WidgetAssociation> widgetAssociationList) {
            this.widgetAssociationList = widgetAssociationList;
            return this;
        }

        public Builder addWidgetAssociation(WidgetAssociation widgetAssociation) {
            this.widgetAssociationList.add(widgetAssociation);
            return this;
        }

        public Builder pathList(List<String> pathList) {
            this.pathList = pathList;
            return this;
        }

        public Builder addPath(String path) {
            this.pathList.add(path);
            return this;
        }

        public Builder tables(List<TableMetaInfo> tables) {
            this.tables = tables;
            return this;
        }

        public Builder addTable(TableMetaInfo table) {
            this.tables.add(table);
            return this;
        }

        public Builder tags(List<String> tags) {
            this.tags = tags;
            return this;
        }

        public Builder addTag(String tag) {
            this.tags.add(tag);
            return this;
        }

        /**
         * The lists are handed over by reference, so every instance built from one builder shares
         * them and later add calls change those instances too.
         */
        public SubjectResourceMetaInfo build() {
            SubjectResourceMetaInfo info = new SubjectResourceMetaInfo();
            info.setId(id);
            info.setSubjectId(subjectId);
            info.setTitle(title);
            info.setName(name);
            info.setSubjectName(subjectName);
            info.setResourceType(resourceType);
            info.setFilterInfos(filterInfos);
            info.setTextWidgetInfos(textWidgetInfos);
            info.setChartWidgetInfos(chartWidgetInfos);
            info.setTabWidgetInfos(tabWidgetInfos);
            info.setWidgetAssociationList(widgetAssociationList);
            info.setPathList(pathList);
            info.setTables(tables);
            info.setTags(tags);
            return info;

        }
    }


}
