/*
 * Builds chat data for a tree label filter control when the widget is a table: one header per
 * widget dimension, and one item list per entry of the result's values. An entry whose first
 * element is the UNSELECTED_VALUE marker is replaced by the entry at the same index in the
 * result's items. Any other input yields a filter-control result with empty headers and items. No
 * page size is set and the locale is unused.
 */
package com.solberix.plugin.ai.base.parse.parser;

import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.api.structure.result.preview.control.tree.TreeLabelPreviewResult;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.data.bean.ChatResultData;
import com.solberix.plugin.conversation.data.bean.HeaderCell;
import com.solberix.utils.CollectionUtils;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

@AutoBind
public class TreeLabelResultParser implements BIResultParser {
    private static final String UNSELECTED_VALUE = "_*_";

    @Override
    public ChatResultData parse(BIResult result, @Nullable WidgetBean widgetBean, Locale language) {
        if (result instanceof TreeLabelPreviewResult && widgetBean instanceof TableWidgetBean) {
            Map<String, WidgetDimensionBean> dimensions = ((TableWidgetBean) widgetBean).getDimensions();
            List<HeaderCell> headerCells = dimensions.entrySet().stream()
                    .map(entry -> HeaderCell.builder()
                            .dId(entry.getKey())
                            .fieldId(entry.getValue().getFieldId())
                            .text(entry.getValue().getName()).build()).collect(Collectors.toList());
            TreeLabelPreviewResult treeLabelPreviewResult = (TreeLabelPreviewResult) result;

            List<List<String>> values = treeLabelPreviewResult.getValues();
            List<List<String>> items = treeLabelPreviewResult.getItems();
            // Wherever the marker appears, items must have an entry at that index, or get(i)
            // throws IndexOutOfBoundsException.
            for (int i = 0; i < values.size(); i++) {
                List<String> valueList = values.get(i);
                // 判断当前是未选择的状态
                if (CollectionUtils.isNotEmpty(valueList) && UNSELECTED_VALUE.equals(valueList.get(0))) {
                    // 使用items中的数据
                    valueList = items.get(i);
                    // Empty entries are kept as they are; only an entry whose first element is
                    // exactly the marker string is swapped.
                    values.set(i, valueList);
                }
            }
            // Each string list is cast element by element into a List of Object to fit the items
            // type; the headers follow dimension order, not the values.
            return ChatResultData.builder()
                    .isFilterControl(true)
                    .headers(headerCells).items(
                            values.stream()
                                    .map(list -> list.stream().map(Object.class::cast).collect(Collectors.toList()))
                                    .collect(Collectors.toList())).build();
        }
        return ChatResultData.builder()
                .isFilterControl(true)
                .headers(Collections.emptyList())
                .items(Collections.emptyList()).build();
    }

    @Override
    public Class<? extends BIResult> getParsedClassType() {
        return TreeLabelPreviewResult.class;
    }

}
