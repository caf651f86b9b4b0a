/*
 * Fills each header's unit from the label formats of a chart preview, then reorders the headers
 * and their data columns to follow a domain's value order. build reads geoms and domains from the
 * preview result and gets a unit map from extractUnitMap, keyed either by measure id or by format
 * key. It writes those units onto the headers by dId and finally calls
 * reorderHeadersAndColumnItems. That step replaces the headers and items lists and resets the page
 * size. Headers and items are parallel lists with one item column per header, so both are permuted
 * by the same index order.
 */
package com.solberix.plugin.conversation.data.format.builder;

import com.solberix.dashboard.api.chart.format.FormatDef;
import com.solberix.dashboard.api.chart.grammar.geom.Geom;
import com.solberix.dashboard.api.chart.grammar.geom.Text;
import com.solberix.dashboard.api.chart.style.RichText;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.data.bean.ChatResultData;
import com.solberix.plugin.conversation.data.bean.HeaderCell;
import com.solberix.plugin.conversation.data.format.FieldsHeaderBuilderContext;
import com.solberix.plugin.conversation.type.ChartType;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 图表字段头部构建器
 * 支持图表类型: 指标卡、折线图、柱形图、饼图、散点图
 */
@AutoBind
public class VanChartFieldsHeaderBuilder implements FieldsHeaderBuilder {

    @Override
    public void build(FieldsHeaderBuilderContext context) {
        // The context must carry a non-null preview result and chart type, since both are
        // dereferenced without checks.
        Geom[] geoms = context.getVanChartPreviewResult().getGeoms();
        // 从 getDomains 获取渲染顺序，用于表头排序
        Map<String, Object[]> domains = context.getVanChartPreviewResult().getDomains();

        String chartType = context.getChartType().name();
        // 遍历 geoms 数组，提取单位信息
        Map<String, String> unitMap = extractUnitMap(chartType, geoms);

        ChatResultData chatResultData = context.getChatResultData();
        List<HeaderCell> headers = chatResultData.getHeaders();
        for (HeaderCell headerCell : headers) {
            // A header with no unit entry for its dId gets an empty string, so every header's unit
            // is overwritten on each call.
            headerCell.setUnit(unitMap.getOrDefault(headerCell.getDId(), ""));
        }

        // With null or empty domains the headers keep their original order, and only the units
        // change.
        if (domains != null && !domains.isEmpty()) {
            // 取第一个 domain 的取值顺序作为表头排序依据
            Object[] firstFieldValues = domains.values().iterator().next();
            reorderHeadersAndColumnItems(chatResultData, firstFieldValues);
        }
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        return Arrays.asList(
                ChartType.KPI,
                ChartType.SERIES_LINE,
                ChartType.SLICE_LINE,
                ChartType.SERIES_COLUMN,
                ChartType.SLICE_COLUMN,
                ChartType.PIE,
                ChartType.POINT
        );
    }

    /**
     * Puts headers whose text is not among the domain values first, in their original order, then
     * the remaining headers in domain value order, moving each item column with its header. For
     * example, headers A, B, C with domain values C, A give index order 1, 2, 0, which is headers
     * B, C, A. Returns without change when the data, either of its lists or the values are null.
     */
    private static void reorderHeadersAndColumnItems(ChatResultData data, Object[] firstFieldValues) {
        if (data == null || data.getHeaders() == null || data.getItems() == null || firstFieldValues == null) {
            return;
        }

        List<HeaderCell> headers = data.getHeaders();
        List<List<Object>> items = data.getItems();

        // 构建 header.text -> 原始索引 的映射
        Map<String, List<Integer>> headerIndexMap = new LinkedHashMap<>();
        for (int i = 0; i < headers.size(); i++) {
            // Repeated header texts keep every index, in original order, so each copy is placed by
            // domain order.
            headerIndexMap.computeIfAbsent(headers.get(i).getText(), k -> new ArrayList<>()).add(i);
        }

        // 用领域数据顺序重新排列
        Set<String> orderedFieldSet = Arrays.stream(firstFieldValues)
                .filter(Objects::nonNull)
                .map(Object::toString)
                .collect(Collectors.toCollection(LinkedHashSet::new));

        // 构建新的索引顺序：不在领域顺序中的表头保持原序排前，其余按领域顺序排后
        List<Integer> newOrder = new ArrayList<>();

        // 先放剩余的表头（不在领域顺序中的）
        for (int i = 0; i < headers.size(); i++) {
            String name = headers.get(i).getText();
            // Matching compares header text with each non-null domain value's toString, so only
            // exact string matches count.
            if (!orderedFieldSet.contains(name)) {
                newOrder.add(i);
            }
        }
        // 再按领域顺序放入
        for (String fieldName : orderedFieldSet) {
            List<Integer> idxList = headerIndexMap.get(fieldName);
            if (idxList != null) {
                for (Integer idx : idxList) {
                    if (!newOrder.contains(idx)) {
                        newOrder.add(idx);
                    }
                }
            }
        }
        // 按新顺序重组 headers 和 items
        List<HeaderCell> newHeaders = new ArrayList<>();
        List<List<Object>> newItems = new ArrayList<>();
        // items.get(idx) needs items to have at least as many columns as there are headers.
        for (int idx : newOrder) {
            newHeaders.add(headers.get(idx));
            newItems.add(items.get(idx));
        }

        // 写回
        data.setHeaders(newHeaders);
        data.setItems(newItems);
        // The page size becomes the length of the first column, which is the row count, or 0 when
        // there are no columns.
        data.setPageSize(newItems.isEmpty() ? 0 : newItems.get(0).size());
    }

    /**
     * For KPI and PIE, every unit comes from one rich text's format map and is keyed by the format
     * key. For other types, each geom contributes the unit that formats its label's first field,
     * keyed by the geom's measure id. Null or empty geoms give an empty map.
     */
    private static Map<String, String> extractUnitMap(String chartType, Geom[] geoms) {
        Map<String, String> unitMap = new HashMap<>();

        if (geoms == null || geoms.length == 0) {
            return unitMap;
        }

        // KPI 和 PIE 图表从 richText.formatMap 提取所有字段单位
        if ("KPI".equals(chartType)) {
            // For KPI only the first geom is read, and it is treated as a Text geom to reach its
            // rich text.
            Geom geom0 = geoms[0];
            RichText richText = ((Text) (Object) geom0).getRich();
            putAllFormatUnits(richText, unitMap);
        } else if ("PIE".equals(chartType)) {
            Geom firstGeom = geoms[0];
            RichText richText = firstGeom.getOptions().getLabel().getRich();
            putAllFormatUnits(richText, unitMap);
        } else {
            // 其他图表类型,遍历 geoms 数组，记录每个geom对应的单位信息
            for (Geom geom : geoms) {
                RichText richText = geom.getOptions().getLabel().getRich();
                String[] fields = richText.getFields();
                if (fields != null && fields.length > 0) {
                    String firstField = fields[0];
                    // A geom with no format for its first field, or with an empty unit, adds no
                    // entry.
                    FormatDef formatDef = richText.getFormatMap().get(firstField);
                    if (formatDef != null && StringUtils.isNotEmpty(formatDef.getUnit())) {
                        // A later geom with the same measure id overwrites an earlier one's unit.
                        String id = geom.getMeasure().getId();
                        unitMap.put(id, formatDef.getUnit());
                    }
                }
            }
        }

        return unitMap;
    }

    /**
     * 遍历 richText 的 formatMap，将所有字段的单位写入 unitMap
     */
    private static void putAllFormatUnits(RichText richText, Map<String, String> unitMap) {
        // A missing rich text or format map leaves unitMap unchanged.
        if (richText == null || richText.getFormatMap() == null) {
            return;
        }
        for (Map.Entry<String, FormatDef> entry : richText.getFormatMap().entrySet()) {
            FormatDef formatDef = entry.getValue();
            // Null or empty units are skipped, so those headers fall back to an empty unit in
            // build.
            if (formatDef != null && formatDef.getUnit() != null && !formatDef.getUnit().isEmpty()) {
                unitMap.put(entry.getKey(), formatDef.getUnit());
            }
        }
    }
}
