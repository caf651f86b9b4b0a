/*
 * Base listener that converts each row map into a bean through convertMapToData and collects the
 * beans in data, capping a sheet at MAX_ROW_NUM rows and checking memory use along the way.
 */
package com.solberix.plugin.conversation.util.excel.listener;

import com.solberix.mem.MemoryManagerRestrictionFactory;
import com.solberix.plugin.conversation.exception.excel.ExcelDataOverflowException;
import com.fr.third.v2.com.alibaba.excel.context.AnalysisContext;
import com.fr.third.v2.com.alibaba.excel.read.listener.ReadListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class BaseReadListener<T> implements ReadListener<Map<Integer, String>> {
    /**
     * Filled by invoke and exposed through getData; each listener instance holds the rows of one
     * sheet.
     */
    protected List<T> data = new ArrayList<>();

    protected static final int MAX_ROW_NUM = 10000;


    /**
     * 检查是否超限
     */
    protected void checkMemoryLimit() {
        // When the restriction check fails, the collected rows are dropped before throwing, so
        // getData then returns an empty list.
        boolean isNormal = MemoryManagerRestrictionFactory.createMemoryRestriction().restrictive(data);
        if (!isNormal) {
            data.clear();
            throw new RuntimeException("memory limit!");
        }
    }

    /**
     * 单元格列表转换为对应的数据bean
     *
     * @param rowData 索引从0开始
     * @return t
     */
    protected abstract T convertMapToData(Map<Integer, String> rowData);

    @Override
    public void invoke(Map<Integer, String> rowData, AnalysisContext analysisContext) {
        final T convertedData = convertMapToData(rowData);
        // The size is checked before adding, so 10000 rows (MAX_ROW_NUM) are accepted and the
        // 10001st throws.
        if (data.size() < MAX_ROW_NUM) {
            data.add(convertedData);
            // Checked only when the count reaches exactly 5000, not on every row.
            if (data.size() == 5000) {
                checkMemoryLimit();
            }
        } else {
            throw new ExcelDataOverflowException(MAX_ROW_NUM);
        }
    }


    public List<T> getData() {
        // Returns the live list itself, so later changes by the caller or the listener show
        // through.
        return data;
    }
}
