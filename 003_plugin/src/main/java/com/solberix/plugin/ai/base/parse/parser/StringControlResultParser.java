/*
 * Turns a string filter control preview into a one-column chat result when the widget is a table.
 * The value list, cut to its first 50 entries, becomes a single item list under one header merged
 * from all widget dimensions. Any other combination of result, widget or value yields a
 * filter-control result with empty headers and items. The locale is unused.
 */
package com.solberix.plugin.ai.base.parse.parser;

import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.api.structure.result.preview.control.string.StringControlPreviewResult;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.data.bean.ChatResultData;
import com.solberix.plugin.conversation.data.bean.HeaderCell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

@AutoBind
public class StringControlResultParser implements BIResultParser {

    @Override
    public ChatResultData parse(BIResult result, @Nullable WidgetBean widgetBean, Locale language) {
        if (result instanceof StringControlPreviewResult && widgetBean instanceof TableWidgetBean) {
            StringControlPreviewResult<?> stringControlPreviewResult = (StringControlPreviewResult) result;
            Object value = stringControlPreviewResult.getValue();
            if (value instanceof List) {
                // items holds a single inner list, so all values sit in one column under the
                // merged header.
                List<List<Object>> items = new ArrayList<>();
                // limit(50) caps the values shown, while pageSize comes from getRowSize rather
                // than from the capped list.
                items.add((List<Object>) ((List) value).stream().limit(50).collect(Collectors.toList()));
                Map<String, WidgetDimensionBean> dimensions = ((TableWidgetBean) widgetBean).getDimensions();
                List<HeaderCell> headerCells = Collections.singletonList(buildMergedHeaderCell(dimensions));
                return ChatResultData.builder()
                        .pageSize(stringControlPreviewResult.getRowSize())
                        .isFilterControl(true)
                        .headers(headerCells).items(items).build();
            }
        }
        return ChatResultData.builder()
                .isFilterControl(true)
                .headers(Collections.emptyList())
                .items(Collections.emptyList()).build();
    }

    @Override
    public Class<? extends BIResult> getParsedClassType() {
        return StringControlPreviewResult.class;
    }

    /**
     * Joins the keys, field ids and names of every dimension with commas, in the map's iteration
     * order. Example: d1 (f1, City) and d2 (f2, Area) give dId "d1,d2", fieldId "f1,f2" and text
     * "City,Area", and an empty map gives three empty strings.
     */
    private static HeaderCell buildMergedHeaderCell(Map<String, WidgetDimensionBean> dimensions) {
        StringJoiner dIds = new StringJoiner(",");
        StringJoiner fieldIds = new StringJoiner(",");
        StringJoiner names = new StringJoiner(",");

        dimensions.forEach((k, v) -> {
            dIds.add(k);
            fieldIds.add(v.getFieldId());
            names.add(v.getName());
        });

        return HeaderCell.builder()
                .dId(dIds.toString())
                .fieldId(fieldIds.toString())
                .text(names.toString())
                .build();
    }

}
