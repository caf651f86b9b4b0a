/*
 * Maps each row of a business-terms sheet to a BusinessTerm. invokeHead rejects any header row
 * whose names differ from the five expected ones, then stores the column of each name.
 * convertMapToData reads every cell through cell(), which prefers those stored columns and falls
 * back to fixed positions 0 to 4.
 */
package com.solberix.plugin.conversation.util.excel.listener;

import com.solberix.plugin.conversation.exception.excel.ExcelHeaderNotMatchException;
import com.solberix.plugin.conversation.util.excel.data.BusinessTerm;
import com.fr.third.v2.com.alibaba.excel.context.AnalysisContext;
import com.fr.third.v2.com.alibaba.excel.metadata.data.ReadCellData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 业务术语表格监听器
 */
public class BusinessTermsReadListener extends BaseReadListener<BusinessTerm> {
    /**
     * Exact header names required; compared as a set, so column order in the sheet is free.
     */
    private static final Set<String> EXPECTED_COLUMNS = new HashSet<>();
    /**
     * Header name to column index, rebuilt on every accepted header row and read by cell().
     */
    private final Map<String, Integer> columnIndexes = new HashMap<>();

    static {
        EXPECTED_COLUMNS.add(BusinessTerm.TYPE);
        EXPECTED_COLUMNS.add(BusinessTerm.TABLE_NAME);
        EXPECTED_COLUMNS.add(BusinessTerm.NAME);
        EXPECTED_COLUMNS.add(BusinessTerm.ALIASES);
        EXPECTED_COLUMNS.add(BusinessTerm.FIELD_NAME);
    }

    @Override
    protected BusinessTerm convertMapToData(Map<Integer, String> rowData) {
        BusinessTerm businessTerm = new BusinessTerm();
        // Values are taken by the column position of each header name read from the sheet.
        // Absent cells become null.
        businessTerm.setType(cell(rowData, BusinessTerm.TYPE, 0));
        businessTerm.setTableName(cell(rowData, BusinessTerm.TABLE_NAME, 1));
        businessTerm.setName(cell(rowData, BusinessTerm.NAME, 2));
        businessTerm.setAliases(cell(rowData, BusinessTerm.ALIASES, 3));
        businessTerm.setFieldName(cell(rowData, BusinessTerm.FIELD_NAME, 4));
        return businessTerm;
    }

    /**
     * Returns the cell at the stored column of the given header name, or at defaultIndex when that
     * name was never stored. For example, with TYPE stored at column 3, cell(row, TYPE, 0) reads
     * column 3; with nothing stored it reads column 0.
     */
    private String cell(Map<Integer, String> rowData, String column, int defaultIndex) {
        Integer index = columnIndexes.get(column);
        return rowData.get(index != null ? index : defaultIndex);
    }

    @Override
    public void invokeHead(Map<Integer, ReadCellData<?>> headMap, AnalysisContext context) {
        Set<Map.Entry<Integer, ReadCellData<?>>> entries = headMap.entrySet();
        // Null column keys are dropped and duplicate names collapse, so a header repeated twice
        // still matches; its stored index is then whichever entry is put last.
        Set<String> typeSet = entries.stream()
                .filter(e -> e.getKey() != null)
                .map(e -> e.getValue().getStringValue())
                .collect(Collectors.toSet());
        if (!EXPECTED_COLUMNS.equals(typeSet)) {
            throw new ExcelHeaderNotMatchException();
        }
        // Clearing first makes a later header row replace the previous positions instead of
        // merging with them.
        columnIndexes.clear();
        for (Map.Entry<Integer, ReadCellData<?>> e : entries) {
            if (e.getKey() != null) {
                columnIndexes.put(e.getValue().getStringValue(), e.getKey());
            }
        }
    }

    @Override
    public void doAfterAllAnalysed(AnalysisContext analysisContext) {
        // checkMemoryLimit from the base listener runs only when 5000 or more rows were collected.
        if (data.size() >= 5000) {
            checkMemoryLimit();
        }
    }
}
