/*
 * Converts a detail preview result into column-oriented chat data. Each header item becomes a
 * header cell with its text and dId, and the row-major value grid is transposed so each inner list
 * is one column. Paging flags and page size are copied across unchanged.
 */
package com.solberix.plugin.conversation.data.parse.parser;

import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.structure.result.preview.detail.DetailHeaderItem;
import com.solberix.dashboard.api.structure.result.preview.detail.DetailPreviewResult;
import com.solberix.dashboard.api.structure.result.preview.detail.DetailValueItem;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.data.bean.ChatResultData;
import com.solberix.plugin.conversation.data.bean.HeaderCell;
import com.solberix.plugin.conversation.exception.AIItemListError;

import java.util.ArrayList;
import java.util.List;

@AutoBind
public class DetailTableResultParser implements BIResultParser {

    @Override
    public ChatResultData parse(BIResult result) {
        // The cast throws ClassCastException for any other result type; the factory maps this
        // parser to DetailPreviewResult through getParsedClassType.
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

        // Columns line up with headers only by position; nothing here checks that their counts
        // agree.
        List<List<Object>> fieldData = transpose(detailPreviewResult.getItems());

        return ChatResultData.builder()
                .headers(headerCellList)
                .items(fieldData)
                .hasPrev(detailPreviewResult.isHasPrevious())
                .hasNext(detailPreviewResult.isHasNext())
                .pageSize(detailPreviewResult.getSize())
                .build();
    }

    @Override
    public Class<? extends BIResult> getParsedClassType() {
        return DetailPreviewResult.class;
    }

    /**
     * 将二维 DetailValueItem 列表转置为对象列表列表（按列组织）。
     */
    private static List<List<Object>> transpose(List<List<DetailValueItem>> detailValuesItems) {
        if (detailValuesItems == null || detailValuesItems.isEmpty()) {
            // A null grid or a grid with no rows gives no columns at all.
            return new ArrayList<>();
        }

        // The first row's width sets the column count; for rows [[a,b],[c,d],[e,f]] the result is
        // [[a,c,e],[b,d,f]].
        int innerSize = detailValuesItems.get(0).size();
        List<List<Object>> result = new ArrayList<>();
        for (int i = 0; i < innerSize; i++) {
            result.add(new ArrayList<>());
        }

        for (List<DetailValueItem> row : detailValuesItems) {
            if (row.size() != innerSize) {
                // A row of any other width aborts the whole parse instead of being padded or cut.
                throw new AIItemListError("List size not match");
            }
            for (int i = 0; i < innerSize; i++) {
                result.get(i).add(row.get(i).getValue());
            }
        }
        return result;
    }
}
