/*
 * Turns a year filter control preview into a one-column ChatResultData marked as a filter control.
 * Its headers come from the table widget's dimensions, and its values are the control's years as
 * strings. Any other result or widget type, or a null year list, gives an empty filter-control
 * result.
 */
package com.solberix.plugin.ai.base.parse.parser;

import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.api.structure.result.preview.control.time.YearControlPreviewResult;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.data.bean.ChatResultData;
import com.solberix.plugin.conversation.data.bean.HeaderCell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

@AutoBind
public class YearResultParser implements BIResultParser {

    @Override
    public ChatResultData parse(BIResult result, @Nullable WidgetBean widgetBean, Locale language) {
        // A null widget bean fails instanceof and leads to the empty result.
        if (result instanceof YearControlPreviewResult && widgetBean instanceof TableWidgetBean) {
            YearControlPreviewResult yearControlResult = (YearControlPreviewResult) result;
            List<Integer> years = yearControlResult.getValue();

            Map<String, WidgetDimensionBean> dimensions = ((TableWidgetBean) widgetBean).getDimensions();
            // One header per dimension entry, in the map's iteration order.
            List<HeaderCell> headerCells = dimensions.entrySet().stream().map(entry -> HeaderCell.builder()
                    .dId(entry.getKey())
                    .fieldId(entry.getValue().getFieldId())
                    .text(entry.getValue().getName())
                    .build()).collect(Collectors.toList());

            if (years != null) {
                List<String> yearList = new ArrayList<>();
                for (int i = 0; i < years.size(); i++) {
                    // String.valueOf turns a null element into the text "null" rather than
                    // throwing.
                    yearList.add(String.valueOf(years.get(i)));
                }
                // pageSize is the year count, and items wraps the strings as one Object column.
                return ChatResultData.builder()
                        .pageSize(yearList.size())
                        .isFilterControl(true)
                        .headers(headerCells)
                        .items(Collections.singletonList(yearList.stream().map(Object.class::cast).collect(Collectors.toList())))
                        .build();
            }
        }
        // Reached on a type mismatch or a null year list, with empty headers and items.
        return ChatResultData.builder().isFilterControl(true).headers(Collections.emptyList()).items(Collections.emptyList()).build();
    }

    @Override
    public Class<? extends BIResult> getParsedClassType() {
        return YearControlPreviewResult.class;
    }
}
