/*
 * Collects alias rows for one sheet, rejecting a sheet whose header is not exactly the expected
 * column set and stopping at a fixed row limit. The memory check from the base class runs once
 * when the row count reaches 5000, and again after the sheet ends if at least 5000 rows were kept.
 */
package com.solberix.plugin.conversation.util.excel.listener;

import com.solberix.plugin.conversation.exception.excel.ExcelDataOverflowException;
import com.solberix.plugin.conversation.exception.excel.ExcelHeadClassNotMatchException;
import com.solberix.plugin.conversation.util.excel.data.AliasesData;
import com.fr.third.v2.com.alibaba.excel.context.AnalysisContext;
import com.fr.third.v2.com.alibaba.excel.metadata.data.ReadCellData;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class AliasesReadListener extends BaseReadListener<AliasesData> {



    /**
     * Compared as a set, so column order does not matter, but an extra or missing header name
     * fails the check.
     */
    private static final Set<String> EXPECTED_COLUMNS = new HashSet<>();
    static{
        EXPECTED_COLUMNS.add("类型");
        EXPECTED_COLUMNS.add("名称");
        EXPECTED_COLUMNS.add("同义词");
        EXPECTED_COLUMNS.add("字段来源");
    }

    @Override
    public void invoke(AliasesData aliasesData, AnalysisContext analysisContext) {
        if (data.size() < MAX_ROW_NUM) {
            data.add(aliasesData);
            // Rows are accepted while fewer than MAX_ROW_NUM (10000) are held, so the 10001st row
            // throws; the mid-way memory check fires only on the 5000th row.
            if (data.size() == 5000) {
                checkMemoryLimit();
            }
        } else {
            throw new ExcelDataOverflowException();
        }
    }

    @Override
    public void invokeHead(Map<Integer, ReadCellData<?>> headMap, AnalysisContext context) {
        Set<Map.Entry<Integer, ReadCellData<?>>> entries = headMap.entrySet();
        // Header names are gathered into a set, so a repeated header name collapses into one entry
        // before the comparison.
        Set<String> typeSet = entries.stream().filter(e -> e.getKey() != null)
                .map(e -> e.getValue().getStringValue())
                .collect(Collectors.toSet());

        if (!EXPECTED_COLUMNS.equals(typeSet)) {
            throw new ExcelHeadClassNotMatchException();
        }
    }

    @Override
    public void doAfterAllAnalysed(AnalysisContext analysisContext) {
        // Repeats the memory check on the final list for sheets of 5000 rows or more.
        if (data.size() >= 5000) {
            checkMemoryLimit();
        }
    }
}
