/*
 * Reads one column of a DataModel and returns its cells as formatted strings inside a
 * StringControlResult, either all rows or a single one-based page. Each constructor runs its page
 * arguments through DataPageUtils, so a page index of -1 means every row is returned. getResult
 * works out the row offset and count, getValue reads and formats those rows, and hasNext tells
 * whether more rows follow the page.
 */
package com.solberix.plugin.conversation.bi.adapter;

import com.solberix.api.model.DataModel;
import com.solberix.common.api.result.StringControlResult;
import com.solberix.utils.DataTransformUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StringControlResultBuilder {

    protected DataModel dataModel;
    private int pageIndex;
    private int pageSize;
    /**
     * Column 0 is used unless the four-argument constructor is called.
     */
    private int column = 0;

    public StringControlResultBuilder(DataModel dataModel, int pageIndex, int pageSize, int column) {
        this.dataModel = dataModel;
        DataPageUtils.PageInfo pageInfo = DataPageUtils.parseConfPageInfo(pageSize, pageIndex);
        this.pageIndex = pageInfo.getPageIndex();
        this.pageSize = pageInfo.getPageSize();
        this.column = column;
    }

    public StringControlResultBuilder(DataModel dataModel, int pageIndex, int pageSize) {
        this.dataModel = dataModel;
        // The arguments are passed size first, because parseConfPageInfo takes (size, index).
        DataPageUtils.PageInfo pageInfo = DataPageUtils.parseConfPageInfo(pageSize, pageIndex);
        this.pageIndex = pageInfo.getPageIndex();
        this.pageSize = pageInfo.getPageSize();
    }


    /**
     * Uses a default page size of 100.
     */
    public StringControlResultBuilder(DataModel dataModel, int pageIndex) {
        this(dataModel, pageIndex, 100);
    }

    /**
     * The pair (-1, 0) normalizes to index -1, so all rows are returned.
     */
    public StringControlResultBuilder(DataModel dataModel) {
        this(dataModel, -1, 0);
    }


    public StringControlResult getResult() {
        if (null == dataModel || dataModel.getRowSize() == 0 || dataModel.getColumnSize() == 0) {
            return createStringControlResult(Collections.emptyList(), false);
        }
        // An index of -1 means no paging, so every row is read from offset 0 and hasNext is false.
        if (pageIndex < 0) {
            return createStringControlResult(getValue(0, dataModel.getRowSize()), false);
        }
        int totalSize = dataModel.getRowSize();
        // Worked example with 250 rows and a page size of 100: page 2 has end 200 < 250, so it
        // reads 100 rows from offset 100 with hasNext true; page 3 has end 300, so it reads 250 -
        // 200 = 50 rows from offset 200 with hasNext false.
        int pageTotalSize = pageIndex * pageSize;
        int rowSize;
        boolean hasNext = false;
        if (totalSize <= pageTotalSize) {
            // A page past the end gives a negative count, for example page 4 gives 250 - 200...
            // that is, 250 - 300 = -50, so getValue's loop does not run and an empty list comes
            // back.
            rowSize = totalSize - (pageTotalSize - pageSize);
        } else {
            rowSize = pageSize;
            hasNext = true;
        }
        return createStringControlResult(getValue(pageTotalSize - pageSize, rowSize), hasNext);
    }

    private StringControlResult createStringControlResult(List<String> value, boolean hasNext) {
        StringControlResult stringControlResult = new StringControlResult();
        stringControlResult.setHasNext(hasNext);
        stringControlResult.setValue(value);
        return stringControlResult;
    }

    /**
     * Reads rowSize rows from the configured column, starting at offset; a count of zero or less
     * gives an empty list.
     */
    public List<String> getValue(int offset, int rowSize) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < rowSize; i++) {
            // Each cell first goes through getNoNaNData and then formatData before it is added.
            values.add(DataTransformUtils.formatData(DataTransformUtils.getNoNaNData(dataModel.getObject(i + offset, column))));
        }
        return values;
    }
}
