/*
 * Turns a year-month filter control preview into a one-column ChatResultData that is marked as a
 * filter control. Headers come from the table widget's dimensions, one per map entry. Values pair
 * the year and month lists by index into "year-MM" strings. Any other result or widget type, or a
 * null year or month list, gives an empty filter-control result.
 */
package com.solberix.plugin.ai.base.parse.parser;

import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.api.structure.result.preview.control.time.YearMonthControlPreviewResult;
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
public class YearMonthResultParser implements BIResultParser {

    @Override
    public ChatResultData parse(BIResult result, @Nullable WidgetBean widgetBean, Locale language) {
        // Both checks must pass; a null widget bean fails instanceof and falls through to the
        // empty result.
        if (result instanceof YearMonthControlPreviewResult && widgetBean instanceof TableWidgetBean) {
            YearMonthControlPreviewResult yearMonthControlPreviewResult = (YearMonthControlPreviewResult) result;
            List<Integer> years = yearMonthControlPreviewResult.getYear();
            List<Integer> months = yearMonthControlPreviewResult.getMonth();

            Map<String, WidgetDimensionBean> dimensions = ((TableWidgetBean) widgetBean).getDimensions();
            // Header order follows the iteration order of the dimensions map.
            List<HeaderCell> headerCells = dimensions.entrySet().stream().map(entry -> HeaderCell.builder()
                    .dId(entry.getKey())
                    .fieldId(entry.getValue().getFieldId())
                    .text(entry.getValue().getName())
                    .build()).collect(Collectors.toList());

            if (years != null && months != null) {
                List<String> yearMonthList = new ArrayList<>();
                // Lists of unequal length are cut to the shorter one. For example, years [10, 11]
                // and months [3] give only "10-03".
                for (int i = 0; i < Math.min(years.size(), months.size()); i++) {
                    yearMonthList.add(years.get(i) + "-" + String.format("%02d", months.get(i)));
                }
                // pageSize equals the number of strings. items holds those strings as one column,
                // recast to Object to fit the item list type.
                return ChatResultData.builder()
                        .pageSize(yearMonthList.size())
                        .isFilterControl(true)
                        .headers(headerCells)
                        .items(Collections.singletonList(yearMonthList.stream().map(Object.class::cast).collect(Collectors.toList())))
                        .build();
            }
        }
        // Reached for a wrong result or widget type or a null list. Headers are empty here even
        // when dimensions exist.
        return ChatResultData.builder().isFilterControl(true).headers(Collections.emptyList()).items(Collections.emptyList()).build();
    }

    @Override
    public Class<? extends BIResult> getParsedClassType() {
        return YearMonthControlPreviewResult.class;
    }
}
