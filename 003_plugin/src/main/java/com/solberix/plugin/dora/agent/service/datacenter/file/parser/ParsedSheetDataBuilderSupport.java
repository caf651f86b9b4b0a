/*
 * Helpers that turn rows captured by a sheet parser into a ParsedSheetData. Callers convert the
 * data-row limit with toStoredRowLimit and check shouldStoreRow before keeping each row. They then
 * pass the kept rows to buildSheet, which treats the first kept row as the header row.
 */
package com.solberix.plugin.dora.agent.service.datacenter.file.parser;

import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.List;

final class ParsedSheetDataBuilderSupport {

    private ParsedSheetDataBuilderSupport() {
    }

    /**
     * Adds one slot for the header row, so a limit of 100 keeps 101 rows; zero or a negative limit
     * gives 0, which means no limit.
     */
    static int toStoredRowLimit(int dataRowLimit) {
        return dataRowLimit <= 0 ? 0 : dataRowLimit + 1;
    }

    /**
     * A stored limit of 0 keeps every row.
     */
    static boolean shouldStoreRow(int storedRowLimit, int storedRowsSize) {
        return storedRowLimit == 0 || (storedRowLimit > 0 && storedRowsSize < storedRowLimit);
    }

    /**
     * A row counts as blank when it is null, has no cells, or holds only null or empty values.
     */
    static boolean isEmptyRow(List<String> row) {
        if (row == null || row.isEmpty()) {
            return true;
        }
        for (String value : row) {
            if (StringUtils.isNotEmpty(value)) {
                return false;
            }
        }
        return true;
    }

    static ParsedSheetData buildSheet(String sheetId, String sheetName, int sheetIndex, int totalRows,
                                      int totalColumns, List<List<String>> storedRows, int dataRowLimit,
                                      List<String> columnTypes) {
        List<String> headers = storedRows.isEmpty() ? new ArrayList<String>() : normalizeRow(storedRows.get(0), totalColumns);
        List<List<String>> dataRows = new ArrayList<List<String>>();
        for (int i = 1; i < storedRows.size(); i++) {
            dataRows.add(normalizeRow(storedRows.get(i), totalColumns));
        }
        // The header row is excluded here: 501 total rows with a limit of 100 give rawTotalRows
        // 500 and limited true.
        int parsedRowCount = Math.max(totalRows - 1, 0);
        return ParsedSheetData.builder()
                .sheetId(sheetId)
                .sheetName(sheetName)
                .sheetIndex(sheetIndex)
                .rawTotalRows(parsedRowCount)
                .totalColumns(totalColumns)
                .parseLimit(dataRowLimit)
                .parsedRowCount(dataRows.size())
                .limited(dataRowLimit > 0 && parsedRowCount > dataRowLimit)
                .headers(headers)
                .columnTypes(normalizeRow(columnTypes, totalColumns))
                .rows(dataRows)
                .build();
    }

    /**
     * Pads missing or null cells with empty strings and drops any cells past totalColumns.
     */
    private static List<String> normalizeRow(List<String> row, int totalColumns) {
        List<String> normalized = new ArrayList<String>();
        for (int i = 0; i < totalColumns; i++) {
            normalized.add(row != null && i < row.size() && row.get(i) != null ? row.get(i) : "");
        }
        return normalized;
    }
}
