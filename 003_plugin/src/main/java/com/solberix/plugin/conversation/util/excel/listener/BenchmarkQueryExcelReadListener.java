/*
 * Turns each data row of a benchmark-query sheet into a BenchmarkQueryExcelRow for the inherited
 * reading flow. invokeHead checks the header row and records where each expected column sits, and
 * convertMapToData uses those positions to pick the cells of every later row.
 */
package com.solberix.plugin.conversation.util.excel.listener;

import com.solberix.plugin.conversation.exception.excel.ExcelHeaderNotMatchException;
import com.solberix.plugin.conversation.util.excel.data.BenchmarkQueryExcelRow;
import com.fr.third.v2.com.alibaba.excel.context.AnalysisContext;
import com.fr.third.v2.com.alibaba.excel.metadata.data.ReadCellData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 系统查询样例表格监听器
 */
public class BenchmarkQueryExcelReadListener extends BaseReadListener<BenchmarkQueryExcelRow> {
    /**
     * The exact header names a sheet must carry; their order is free because invokeHead compares
     * them as sets.
     */
    private static final Set<String> EXPECTED_COLUMNS = new HashSet<>();

    static {
        EXPECTED_COLUMNS.add(BenchmarkQueryExcelRow.HEADER_TYPE);
        EXPECTED_COLUMNS.add(BenchmarkQueryExcelRow.HEADER_DATA_SOURCE);
        EXPECTED_COLUMNS.add(BenchmarkQueryExcelRow.HEADER_QUERY);
    }

    /**
     * Header name to zero-based column index, filled by invokeHead and read by convertMapToData;
     * it is never cleared, so a second header row overwrites earlier positions name by name.
     */
    private final Map<String, Integer> headerIndex = new HashMap<>();

    @Override
    protected BenchmarkQueryExcelRow convertMapToData(Map<Integer, String> rowData) {
        BenchmarkQueryExcelRow row = new BenchmarkQueryExcelRow();
        // Cells are read by the column index of their header; without a header, column 0 is the
        // type display, 1 the subject name and 2 the query. A missing cell gives null.
        row.setSourceTypeDisplay(rowData.get(headerIndex.getOrDefault(BenchmarkQueryExcelRow.HEADER_TYPE, 0)));
        row.setSubjectName(rowData.get(headerIndex.getOrDefault(BenchmarkQueryExcelRow.HEADER_DATA_SOURCE, 1)));
        row.setQuery(rowData.get(headerIndex.getOrDefault(BenchmarkQueryExcelRow.HEADER_QUERY, 2)));
        return row;
    }

    @Override
    public void invokeHead(Map<Integer, ReadCellData<?>> headMap, AnalysisContext context) {
        // Entries with a null column key are skipped, and a repeated header name collapses into
        // one set element, so two identical headers still pass the check below.
        Set<String> headerSet = headMap.entrySet().stream()
                .filter(e -> e.getKey() != null)
                .map(e -> e.getValue().getStringValue())
                .collect(Collectors.toSet());
        // A missing or extra name fails: the three expected names plus one more column throw
        // ExcelHeaderNotMatchException before any position is stored.
        if (!EXPECTED_COLUMNS.equals(headerSet)) {
            throw new ExcelHeaderNotMatchException();
        }
        for (Map.Entry<Integer, ReadCellData<?>> e : headMap.entrySet()) {
            if (e.getKey() != null) {
                headerIndex.put(e.getValue().getStringValue(), e.getKey());
            }
        }
    }

    @Override
    public void doAfterAllAnalysed(AnalysisContext analysisContext) {
        // The inherited checkMemoryLimit is called only when at least 5000 rows were collected;
        // smaller sheets never reach it.
        if (data.size() >= 5000) {
            checkMemoryLimit();
        }
    }
}
