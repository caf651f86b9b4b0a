/*
 * Turns a parsed spreadsheet dataset into the preview DTO returned to the client, with one sheet
 * preview per parsed sheet and the first sheet's id as the active one. Each sheet gets one
 * string-typed field per header, named column_0, column_1 and so on, and its table data lists the
 * header row first, followed by the data rows. Null datasets, sheets, headers and rows are read as
 * empty, so a missing part yields an empty preview instead of an exception.
 */
package com.solberix.plugin.dora.agent.service.artifact;

import com.solberix.plugin.dora.agent.service.datacenter.file.parser.ParsedFileDataset;
import com.solberix.plugin.dora.agent.service.datacenter.file.parser.ParsedSheetData;
import com.solberix.plugin.dora.agent.service.dto.AgentArtifactExcelPreviewDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Excel 预览结果组装器。
 */
public class AgentArtifactExcelPreviewAssembler {

    /**
     * Type tag set on every assembled preview; AgentArtifactExcelPreviewService declares the same
     * value separately.
     */
    public static final String EXCEL_PREVIEW_TYPE = "excel_preview";

    /**
     * Single field type code applied to every column; no per-column type is inferred from the
     * data.
     */
    private static final int STRING_FIELD_TYPE = 16;

    public AgentArtifactExcelPreviewDTO assemble(String fileName, ParsedFileDataset parsedFileDataset) {
        List<ParsedSheetData> parsedSheets = parsedFileDataset == null || parsedFileDataset.getSheets() == null
                ? Collections.<ParsedSheetData>emptyList()
                : parsedFileDataset.getSheets();
        List<AgentArtifactExcelPreviewDTO.SheetPreviewDTO> sheets = new ArrayList<AgentArtifactExcelPreviewDTO.SheetPreviewDTO>();
        for (ParsedSheetData parsedSheet : parsedSheets) {
            sheets.add(toSheetPreview(parsedSheet));
        }
        // With no sheets the preview still builds, with an empty sheet list and a null active
        // sheet id.
        return AgentArtifactExcelPreviewDTO.builder()
                .type(EXCEL_PREVIEW_TYPE)
                .fileName(fileName)
                .activeSheetId(sheets.isEmpty() ? null : sheets.get(0).getSheetId())
                .sheets(sheets)
                .build();
    }

    private AgentArtifactExcelPreviewDTO.SheetPreviewDTO toSheetPreview(ParsedSheetData parsedSheet) {
        List<String> headers = parsedSheet == null || parsedSheet.getHeaders() == null
                ? Collections.<String>emptyList()
                : parsedSheet.getHeaders();
        List<AgentArtifactExcelPreviewDTO.FieldDTO> fields = new ArrayList<AgentArtifactExcelPreviewDTO.FieldDTO>();
        // Field ids are positional: headers [Name, Age] give column_0 and column_1, each with name
        // and transferName both set to the header text.
        for (int index = 0; index < headers.size(); index++) {
            fields.add(AgentArtifactExcelPreviewDTO.FieldDTO.builder()
                    .id("column_" + index)
                    .name(headers.get(index))
                    .transferName(headers.get(index))
                    .type(STRING_FIELD_TYPE)
                    .build());
        }
        List<List<String>> rows = parsedSheet == null || parsedSheet.getRows() == null
                ? Collections.<List<String>>emptyList()
                : parsedSheet.getRows();
        List<List<String>> tableRows = new ArrayList<List<String>>();
        // The header row is repeated as the first table row, so a sheet with 2 headers and 3 rows
        // yields 4 table rows; with no headers only the data rows remain.
        if (!headers.isEmpty()) {
            tableRows.add(headers);
        }
        tableRows.addAll(rows);
        // totalRows comes from getRawTotalRows rather than being counted from rows, so it is
        // reported apart from how many rows the preview carries.
        return AgentArtifactExcelPreviewDTO.SheetPreviewDTO.builder()
                .sheetId(parsedSheet == null ? null : parsedSheet.getSheetId())
                .sheetName(parsedSheet == null ? null : parsedSheet.getSheetName())
                .sheetIndex(parsedSheet == null ? null : parsedSheet.getSheetIndex())
                .totalRows(parsedSheet == null ? 0 : parsedSheet.getRawTotalRows())
                .totalColumns(parsedSheet == null ? 0 : parsedSheet.getTotalColumns())
                .tableData(AgentArtifactExcelPreviewDTO.TableDataDTO.builder()
                        .fields(fields)
                        .data(tableRows)
                        .build())
                .build();
    }
}
