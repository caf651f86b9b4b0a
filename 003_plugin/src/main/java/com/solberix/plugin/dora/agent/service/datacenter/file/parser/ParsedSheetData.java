/*
 * Holds one parsed sheet: its identity, row and column counts, the row limit applied, header
 * names, per-column types and the kept data rows as text.
 */
package com.solberix.plugin.dora.agent.service.datacenter.file.parser;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ParsedSheetData {
    private String sheetId;
    private String sheetName;
    private Integer sheetIndex;
    /**
     * buildSheet sets this to the sheet's total rows minus the header row.
     */
    private Integer rawTotalRows;
    private Integer totalColumns;
    private Integer parseLimit;
    private Integer parsedRowCount;
    private Boolean limited;
    private List<String> headers;
    private List<String> columnTypes;
    private List<List<String>> rows;
}
