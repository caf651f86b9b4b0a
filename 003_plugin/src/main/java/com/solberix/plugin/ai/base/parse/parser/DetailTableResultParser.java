/*
 * Converts a detail preview result into column-oriented chat data. Headers are copied in order,
 * and the row-major value grid is transposed so each inner list holds one column's texts. A result
 * with headers but no rows gets an empty list per header, so column and header counts still match.
 * The widget is then handed to DataProcessUtil to set field ids on the finished data; the locale
 * is not used.
 */
package com.solberix.plugin.ai.base.parse.parser;

import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.api.structure.result.preview.detail.DetailHeaderItem;
import com.solberix.dashboard.api.structure.result.preview.detail.DetailPreviewResult;
import com.solberix.dashboard.api.structure.result.preview.detail.DetailValueItem;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.data.bean.ChatResultData;
import com.solberix.plugin.conversation.data.bean.HeaderCell;
import com.solberix.plugin.conversation.data.util.DataProcessUtil;
import com.solberix.plugin.conversation.exception.AIItemListError;
import com.solberix.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

@AutoBind
public class DetailTableResultParser implements BIResultParser {
    @Override
    public ChatResultData parse(BIResult result, @Nullable WidgetBean widgetBean, Locale language) {
        ChatResultData chatResultData = parse(result);
        // The widget is cast without a check, so a non-table widget throws ClassCastException
        // here, while a null widget passes the cast.
        return DataProcessUtil.setChatResultDataFieldId((TableWidgetBean) widgetBean, chatResultData);
    }

    public ChatResultData parse(BIResult result) {
        // Unchecked cast: this parser is registered for DetailPreviewResult, so any other result
        // type fails here.
        DetailPreviewResult detailPreviewResult = (DetailPreviewResult) result;
        List<HeaderCell> headerCellList = new ArrayList<>();
        for (int i = 0; i < detailPreviewResult.getHeader().size(); i++) {
            DetailHeaderItem header = detailPreviewResult.getHeader().get(i);
            HeaderCell headerCell = HeaderCell.builder()
                    .text(header.getText())
                    .dId(header.getdId())
                    .build();
            headerCellList.add(headerCell);
        }
        // Example: items [[a,b],[c,d]] (two rows of two values) become [[a,c],[b,d]], one list per
        // header column.
        List<List<Object>> fieldData = transpose(detailPreviewResult.getItems());

        fillEmptyRowsIfNeeded(fieldData, headerCellList);

        return ChatResultData.builder().headers(headerCellList).items(fieldData)
                .hasPrev(detailPreviewResult.isHasPrevious())
                .hasNext(detailPreviewResult.isHasNext())
                .pageSize(detailPreviewResult.getSize())
                .build();
    }

    @Override
    public Class<? extends BIResult> getParsedClassType() {
        return DetailPreviewResult.class;
    }

    private static void fillEmptyRowsIfNeeded(List<List<Object>> fieldData, List<HeaderCell> headers) {
        // This only takes effect when there are no value rows at all; data that has rows is left
        // as transposed.
        if (CollectionUtils.isEmpty(fieldData) && CollectionUtils.isNotEmpty(headers)) {
            for (int i = 0; i < headers.size(); i++) {
                fieldData.add(Collections.emptyList());
            }
        }
    }

    private static List<List<Object>> transpose(List<List<DetailValueItem>> detailValuesItems) {
        if (detailValuesItems == null || detailValuesItems.isEmpty()) return new ArrayList<>();
        // The first row fixes the column count, and every other row must match it or
        // AIItemListError is thrown, so ragged input fails instead of misaligning columns.
        int innerSize = detailValuesItems.get(0).size();
        List<List<Object>> result = new ArrayList<>();
        for (int i = 0; i < innerSize; i++) {
            result.add(new ArrayList<>());
        }
        for (List<DetailValueItem> row : detailValuesItems) {
            if (row.size() != innerSize) throw new AIItemListError("List size not match");
            for (int i = 0; i < innerSize; i++) {
                result.get(i).add(row.get(i).getText());
            }
        }
        return result;
    }
}
