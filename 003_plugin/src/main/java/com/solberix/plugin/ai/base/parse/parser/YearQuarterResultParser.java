/*
 * Turns a year-quarter filter control preview into a one-column ChatResultData marked as a filter
 * control. Headers are built from the table widget's dimensions, one per map entry. Values join
 * years and quarters at the same index as "year Qn". Any other result or widget type, or a null
 * year or quarter list, yields an empty filter-control result.
 */
package com.solberix.plugin.ai.base.parse.parser;

import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.api.structure.result.preview.control.time.YearQuarterControlPreviewResult;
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
public class YearQuarterResultParser implements BIResultParser {

    @Override
    public ChatResultData parse(BIResult result, @Nullable WidgetBean widgetBean, Locale language) {
        // A null widget bean fails instanceof, so it takes the empty fallback.
        if (result instanceof YearQuarterControlPreviewResult && widgetBean instanceof TableWidgetBean) {
            YearQuarterControlPreviewResult yearQuarterControlPreviewResult = (YearQuarterControlPreviewResult) result;
            List<Integer> years = yearQuarterControlPreviewResult.getYear();
            List<Integer> quarters = yearQuarterControlPreviewResult.getQuarter();

            Map<String, WidgetDimensionBean> dimensions = ((TableWidgetBean) widgetBean).getDimensions();
            // Headers follow the dimensions map's iteration order.
            List<HeaderCell> headerCells = dimensions.entrySet().stream().map(entry -> HeaderCell.builder()
                    .dId(entry.getKey())
                    .fieldId(entry.getValue().getFieldId())
                    .text(entry.getValue().getName())
                    .build()).collect(Collectors.toList());

            if (years != null && quarters != null) {
                List<String> yearQuarterList = new ArrayList<>();
                // Only indexes present in both lists are used. For example, years [10, 11] and
                // quarters [2] give just "10 Q2".
                for (int i = 0; i < Math.min(years.size(), quarters.size()); i++) {
                    yearQuarterList.add(years.get(i) + " Q" + quarters.get(i));
                }
                // pageSize is the number of strings, and items wraps them as a single Object
                // column.
                return ChatResultData.builder()
                        .pageSize(yearQuarterList.size())
                        .isFilterControl(true)
                        .headers(headerCells)
                        .items(Collections.singletonList(yearQuarterList.stream().map(Object.class::cast).collect(Collectors.toList())))
                        .build();

            }
        }
        // Returned for mismatched types or a null list, with empty headers even if the widget has
        // dimensions.
        return ChatResultData.builder().isFilterControl(true).headers(Collections.emptyList()).items(Collections.emptyList()).build();
    }

    @Override
    public Class<? extends BIResult> getParsedClassType() {
        return YearQuarterControlPreviewResult.class;
    }
}
