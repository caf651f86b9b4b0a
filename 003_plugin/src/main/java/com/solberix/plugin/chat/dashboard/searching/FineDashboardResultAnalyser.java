package com.solberix.plugin.chat.dashboard.searching;

import com.solberix.plugin.chat.dashboard.api.searching.DashboardResultAnalyser;
import com.solberix.plugin.chat.dashboard.api.searching.query.QueryCondition;
import com.solberix.plugin.chat.dashboard.api.searching.query.QueryIntention;
import com.solberix.plugin.chat.dashboard.connector.ChatDashboardConnector;
import com.solberix.plugin.chat.dashboard.meta.ChartWidgetMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.FieldMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.SubjectResourceMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.TextWidgetMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.WidgetMetaInfo;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.bean.copilot.ChartRowDataBean;
import com.solberix.plugin.conversation.connector.bean.DashboardInfo;
import com.solberix.plugin.conversation.connector.bean.WidgetDataInfo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.copilot.CopilotConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

@AutoBind

/**
 * SolbeRix Platform Result Analysis Service Implementation
 * This class implements result analysis and conclusion generation functionality for SolbeRix data analysis platform,
 * Responsible for generating intelligent analysis conclusions based on user queries, dashboard metadata and widget data
 */
public class FineDashboardResultAnalyser implements DashboardResultAnalyser {
    /**
     * Dashboard connector bean
     */
    private final ChatDashboardConnector chatDashboardConnector;

    {
        // 在初始化块内注入依赖
        this.chatDashboardConnector = ConversationContext.getBean(ChatDashboardConnector.class);
    }

    /**
     * Generate analysis conclusions based on query intent, dashboard metadata and widget data
     *
     * @param queryIntention User query intent object containing query information
     * @param metaInfo Dashboard metadata information containing dashboard structure and configuration
     * @param highlightedWidgets Highlighted widgets data
     * @param filteredWidgetDatas Filtered widgets data with Map structure, key: widgetId, value: chart data
     * @param conditions Query condition set list
     * @return Intelligent conclusion string based on dashboard data
     */
    @Override
    public String analyse(QueryIntention queryIntention, SubjectResourceMetaInfo metaInfo, Map<String, ChartDataBean> highlightedWidgets,
                          Map<String, ChartDataBean> filteredWidgetDatas, List<QueryCondition> conditions) {
        // The whole dashboard metadata travels with the widget data, so the conclusion step sees
        // widgets that have no data entry too.
        DashboardInfo dashboardInfo = new DashboardInfo();
        dashboardInfo.setDashboard(metaInfo);
        List<WidgetDataInfo> widgetDatas = buildWidgetDatas(metaInfo, highlightedWidgets, filteredWidgetDatas);
        dashboardInfo.setWidgetDatas(widgetDatas);
        // The Copilot LLM config is read on every call, so a config change takes effect at the
        // next analysis.
        return chatDashboardConnector.conclusion(
                queryIntention.getQuery(),
                conditions,
                dashboardInfo,
                CopilotConfig.getInstance().getCopilotLLMConfigBean()
        );
    }

    /**
     * Build dashboard widget data list
     *
     * @param metaInfo Dashboard metadata information
     * @param highlightedWidgets Highlighted widgets data
     * @param filteredWidgetDatas Filtered widgets data
     * @return List of widget data info
     */
    private List<WidgetDataInfo> buildWidgetDatas(SubjectResourceMetaInfo metaInfo, Map<String, ChartDataBean> highlightedWidgets, Map<String, ChartDataBean> filteredWidgetDatas) {
        // 读取仪表板组件ID与名称
        List<TextWidgetMetaInfo> textWidgetInfos = metaInfo.getTextWidgetInfos();
        // Collectors.toMap throws IllegalStateException if two chart widgets share an id.
        Map<String, ChartWidgetMetaInfo> chartWidgetInfoMap = metaInfo.getChartWidgetInfos().stream()
                .collect(Collectors.toMap(WidgetMetaInfo::getId, Function.identity()));
        // 附加组件数据
        Set<String> widgetIds = new HashSet<>();
        // Highlighted widgets go first so the 30-entry cap below drops them last. Their data is
        // never row-limited.
        List<WidgetDataInfo> widgetDatas = highlightedWidgets.entrySet().stream()
                .map(entry -> {
                    WidgetDataInfo widgetDataInfo = new WidgetDataInfo();
                    widgetDataInfo.setWidgetId(entry.getKey());
                    widgetDataInfo.setWidgetData(ChartRowDataBean.fromChartDataBean(entry.getValue()));
                    // The later passes read widgetIds. This works because collect() runs this
                    // sequential stream to the end before they start.
                    widgetIds.add(entry.getKey());
                    // A highlighted id with no chart widget meta gets no name, description or
                    // field types.
                    ChartWidgetMetaInfo chartWidgetMetaInfo = chartWidgetInfoMap.get(entry.getKey());
                    if (chartWidgetMetaInfo != null) {
                        widgetDataInfo.setWidgetName(chartWidgetMetaInfo.getName());
                        widgetDataInfo.setWidgetDescription(chartWidgetMetaInfo.getComment());

                        // 标注维度/度量（用于LLM统一按行取值聚合）
                        applyFieldTypesFromMeta(widgetDataInfo, chartWidgetMetaInfo);
                    }
                    return widgetDataInfo;
                })
                .collect(Collectors.toList());
        // 补齐未添加的文本组件
        textWidgetInfos.stream()
                .filter(i -> !widgetIds.contains(i.getId()))
                .map(i -> {
                    // Text widgets that are not highlighted are always added. Their data may be
                    // null when filteredWidgetDatas has no entry, and it is not cut by limitData.
                    WidgetDataInfo widgetDataInfo = new WidgetDataInfo();
                    widgetDataInfo.setWidgetId(i.getId());
                    widgetIds.add(i.getId());
                    widgetDataInfo.setWidgetData(ChartRowDataBean.fromChartDataBean(filteredWidgetDatas.get(i.getId())));
                    widgetDataInfo.setWidgetName(i.getName());
                    widgetDataInfo.setWidgetDescription(i.getText());
                    return widgetDataInfo;
                }).forEach(widgetDatas::add);
        // 补齐数据组件
        filteredWidgetDatas.entrySet().stream()
                .filter(entry -> !widgetIds.contains(entry.getKey()))
                .map(entry -> {
                    // Filtered-only widgets carry just the id and the data, with each field cut to
                    // 20 values. They get no name or field types.
                    WidgetDataInfo widgetDataInfo = new WidgetDataInfo();
                    widgetDataInfo.setWidgetId(entry.getKey());
                    widgetDataInfo.setWidgetData(ChartRowDataBean.fromChartDataBean(limitData(entry.getValue())));
                    return widgetDataInfo;
                }).forEach(widgetDatas::add);

        // Keep at most 30 entries in the order highlighted, text, filtered. For example, 12
        // highlighted, 10 text and 15 filtered widgets make 37 entries, and the last 7 filtered
        // ones are dropped.
        return widgetDatas.subList(0, Math.min(widgetDatas.size(), 30));
    }

    /**
     * 根据组件元数据(fieldMetas)为 fieldNames 写入 dimension / metric 类型标记
     */
    private void applyFieldTypesFromMeta(WidgetDataInfo widgetDataInfo, ChartWidgetMetaInfo chartWidgetMetaInfo) {
        ChartRowDataBean widgetData = widgetDataInfo.getWidgetData();
        // Field types are written only when the row data has field names; otherwise fieldTypes is
        // left untouched.
        if (widgetData == null || widgetData.getFieldNames() == null) {
            return;
        }
        List<FieldMetaInfo> fieldMetas = chartWidgetMetaInfo.getFieldMetas();
        // With no field metas, fieldTypes stays unset rather than becoming all "metric".
        if (fieldMetas == null || fieldMetas.isEmpty()) {
            return;
        }
        // fieldName -> type，重复时取首个
        Map<String, String> typeByName = fieldMetas.stream()
                .filter(f -> f.getFieldName() != null && f.getFieldType() != null)
                .collect(Collectors.toMap(
                        FieldMetaInfo::getFieldName,
                        f -> FieldMetaInfo.FieldType.DIMENSION == f.getFieldType() ? "dimension" : "metric",
                        (a, b) -> a
                ));
        // 按 fieldNames 顺序写入类型；未命中的当作度量
        List<String> fieldTypes = widgetData.getFieldNames().stream()
                .map(name -> typeByName.getOrDefault(name, "metric"))
                .collect(Collectors.toList());
        // Types line up with fieldNames by index. Names with no meta, or with a null name or type,
        // become "metric", and for duplicate names the first meta wins. For example, names
        // [region, sales, x] with region=DIMENSION and sales=METRIC give [dimension, metric,
        // metric].
        widgetData.setFieldTypes(fieldTypes);
    }


    /**
     * 对图表数据进行截断输出，每个字段最多保留前20条数据
     *
     * @param value 图表数据信息
     * @return 截断后的图表数据信息
     */
    private ChartDataBean limitData(ChartDataBean value) {
        // A null bean or null field data gives null, which is passed on to fromChartDataBean.
        if (value == null || value.getFieldData() == null) {
            return null;
        }
        List<List<Object>> fieldData = new ArrayList<>();
        for (List<Object> oriData : value.getFieldData()) {
            // Each field keeps at most its first 20 values; for example, 50 values become indices
            // 0–19. subList returns a view onto the original column.
            fieldData.add(oriData.subList(0, Math.min(oriData.size(), 20)));
        }
        // The bean is changed in place, so the caller's filteredWidgetDatas entry also sees the
        // cut data.
        value.setFieldData(fieldData);
        return value;
    }

}
