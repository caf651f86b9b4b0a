/*
 * Parses .xls and .xlsx workbooks into ParsedSheetData, either every sheet through parseMetadata
 * or one sheet chosen by a query through readRows. For each sheet, a POI pass first gathers the
 * cached results of formula cells, keyed by row and column. An ExcelReader pass then walks the
 * non-empty rows and turns each into a list of strings, with cached formula text taking precedence
 * over the reader's value. Every row after the first is fed to a ParsedColumnTypeCollector. Each
 * parsed sheet opens the input twice, and each sheet-name read opens it once more, with every
 * stream closed by try-with-resources, so FileDatasetInput.openStream must yield a fresh stream on
 * each call.
 */
package com.solberix.plugin.dora.agent.service.datacenter.file.parser;

import com.solberix.plugin.dora.agent.service.datacenter.file.FileDatasetRowsQuery;
import com.solberix.plugin.dora.agent.service.datacenter.file.security.FileDatasetLogSanitizer;
import com.fr.cbb.excel.model.read.ExcelCell;
import com.fr.cbb.excel.model.read.ExcelMetaData;
import com.fr.cbb.excel.model.read.ExcelRow;
import com.fr.cbb.excel.reader.ExcelReader;
import com.fr.cbb.excel.reader.ExcelReaderBuilder;
import com.fr.cbb.excel.reader.mark.MetaDataSupport;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.third.v2.org.apache.poi.ss.usermodel.Cell;
import com.fr.third.v2.org.apache.poi.ss.usermodel.CellStyle;
import com.fr.third.v2.org.apache.poi.ss.usermodel.DataFormatter;
import com.fr.third.v2.org.apache.poi.ss.usermodel.Date1904Support;
import com.fr.third.v2.org.apache.poi.ss.usermodel.DateUtil;
import com.fr.third.v2.org.apache.poi.ss.usermodel.FormulaError;
import com.fr.third.v2.org.apache.poi.ss.usermodel.Row;
import com.fr.third.v2.org.apache.poi.ss.usermodel.Sheet;
import com.fr.third.v2.org.apache.poi.ss.usermodel.Workbook;
import com.fr.third.v2.org.apache.poi.ss.usermodel.WorkbookFactory;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 描述：基于 ExcelReader 的 Excel 数据集解析器，公式单元格使用 POI 读取的缓存结果。
 */
public class FineExcelDatasetParserAdapter implements FileDatasetParser {

    /**
     * One SimpleDateFormat per thread, because that class is not thread-safe; reader dates and
     * cached formula dates are both formatted through it as yyyy-MM-dd.
     */
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));

    /**
     * 描述：解析所有sheet的元数据。
     * @param input 参数input。
     * @param fileName 参数fileName。
     * @param rowLimit 行限制。
     * @return ParsedFileDataset 返回解析后的ParsedFileDataset对象。
     */
    @Override
    public ParsedFileDataset parseMetadata(FileDatasetInput input, String fileName, int rowLimit) {
        // An unreadable workbook gives an empty name list, so the result then holds no sheets.
        // Each named sheet is parsed by index, reopening the input every time, and a failure in
        // any sheet throws out of this method.
        List<String> sheetNames = readSheetNames(input);
        List<ParsedSheetData> sheets = new ArrayList<ParsedSheetData>();
        for (int sheetIndex = 0; sheetIndex < sheetNames.size(); sheetIndex++) {
            sheets.add(parseSheet(input, sheetIndex, sheetNames.get(sheetIndex), rowLimit));
        }
        return ParsedFileDataset.builder().sheets(sheets).build();
    }

    /**
     * 描述：读取查询指定sheet的数据行。
     * @param input 参数input。
     * @param fileName 参数fileName。
     * @param query 参数query。
     * @return 返回解析后的sheet数据。
     */
    @Override
    public ParsedSheetData readRows(FileDatasetInput input, String fileName, FileDatasetRowsQuery query) {
        // A null query, a blank sheet id or a non-numeric id falls back to sheet 0. A null query
        // or a missing preview limit gives a row limit of 0, which is passed on unchanged to
        // parseSheet.
        int sheetIndex = parseSheetIndex(query == null ? null : query.getSheetId());
        // Reads the workbook's sheet names again only to label this sheet.
        String sheetName = resolveSheetName(input, sheetIndex);
        int dataRowLimit = query == null || query.getPreviewLimit() == null ? 0 : query.getPreviewLimit().intValue();
        return parseSheet(input, sheetIndex, sheetName, dataRowLimit);
    }

    /**
     * 描述：判断是否支持该文件（.xls / .xlsx）。
     * @param fileName 待检查的文件名。
     * @return boolean 返回true表示支持，返回false表示不支持。
     */
    @Override
    public boolean supports(String fileName) {
        if (StringUtils.isEmpty(fileName)) {
            return false;
        }
        // The extension match ignores case, so "REPORT.XLSX" is accepted; the file content is not
        // checked here.
        String lower = fileName.toLowerCase();
        return lower.endsWith(".xls") || lower.endsWith(".xlsx");
    }

    /**
     * 描述：读取工作表名称，读取失败时返回空列表。
     * @param input 参数input。
     * @return 工作表名称列表。
     */
    private List<String> readSheetNames(FileDatasetInput input) {
        // Uses the same ignoreEmptyRow setting as the parse pass. Only a reader that implements
        // MetaDataSupport can report names; any other reader leads to the empty list.
        try (InputStream inputStream = input.openStream();
             ExcelReader reader = new ExcelReaderBuilder()
                     .inputSource(inputStream)
                     .ignoreEmptyRow(true)
                     .build()) {
            if (reader instanceof MetaDataSupport) {
                ExcelMetaData metaData = ((MetaDataSupport) reader).getMetaData();
                if (metaData != null && metaData.getSheetNames() != null) {
                    // Copied into a new list, so the returned list is separate from the metadata's
                    // list.
                    return new ArrayList<String>(metaData.getSheetNames());
                }
            }
        } catch (Exception e) {
            // Any failure, including opening the stream, is logged and swallowed here, whereas
            // parseSheet rethrows.
            FineLoggerFactory.getLogger().error("[FileDatasetPreview] Read excel sheets failed", e);
        }
        return Collections.emptyList();
    }

    /**
     * 描述：解析sheet名称，取不到时使用默认名称。
     * @param input 参数input。
     * @param sheetIndex 参数sheetIndex。
     * @return 返回对应的sheet名称。
     */
    private String resolveSheetName(FileDatasetInput input, int sheetIndex) {
        List<String> sheetNames = readSheetNames(input);
        // An out-of-range index or a blank name gives a one-based default name: index 2 in a
        // workbook with two named sheets becomes "Sheet3".
        if (sheetIndex >= 0 && sheetIndex < sheetNames.size() && StringUtils.isNotEmpty(sheetNames.get(sheetIndex))) {
            return sheetNames.get(sheetIndex);
        }
        return "Sheet" + (sheetIndex + 1);
    }

    /**
     * 描述：解析sheet。
     * @param input 参数input。
     * @param sheetIndex 参数sheetIndex。
     * @param sheetName 参数sheetName。
     * @param dataRowLimit 参数dataRowLimit。
     * @return ParsedSheetData 返回解析后的ParsedSheetData对象。
     */
    private ParsedSheetData parseSheet(FileDatasetInput input, int sheetIndex, String sheetName, int dataRowLimit) {
        List<List<String>> rows = new ArrayList<List<String>>();
        ParsedColumnTypeCollector typeCollector = ParsedColumnTypeCollector.create();
        int totalRows = 0;
        int totalColumns = 0;
        // The formula scan below is bounded by this limit. Rows keep counting toward totalRows
        // after the limit is reached.
        int storedRowLimit = ParsedSheetDataBuilderSupport.toStoredRowLimit(dataRowLimit);
        // Built first, in a separate POI pass. If that pass fails, the map is empty or partial,
        // and the reader's own values are used for any cells it lacks.
        Map<CellCoordinate, FormulaCachedCell> formulaCachedValues = readFormulaCachedValues(input, sheetIndex, storedRowLimit);
        try (InputStream inputStream = input.openStream();
             ExcelReader reader = new ExcelReaderBuilder()
                     .inputSource(inputStream)
                     .ignoreEmptyRow(true)
                     .build()) {
            reader.read(sheetIndex);
            Iterator<ExcelRow> iterator = reader.rowIterator();
            while (iterator.hasNext()) {
                ExcelRow excelRow = iterator.next();
                List<String> row = toRow(excelRow, formulaCachedValues);
                // Rows that are blank after conversion are skipped entirely, so they add nothing
                // to totalRows, totalColumns or the column types.
                if (ParsedSheetDataBuilderSupport.isEmptyRow(row)) {
                    continue;
                }
                totalRows++;
                // Row width is the last populated column plus one, so a row with cells only in
                // columns 0 and 3 has width 4.
                totalColumns = Math.max(totalColumns, row.size());
                // The first non-empty row is the header, so its cells never affect column types;
                // it is still counted and can still be stored.
                if (totalRows > 1) {
                    collectRowTypes(typeCollector, excelRow, formulaCachedValues);
                }
                // Storing stops at the limit but counting continues, so totalRows covers every
                // non-empty row in the sheet.
                if (ParsedSheetDataBuilderSupport.shouldStoreRow(storedRowLimit, rows.size())) {
                    rows.add(row);
                }
            }
        } catch (Exception e) {
            // The sheet index is masked before logging. Wrapping and rethrowing makes a broken
            // sheet fail the whole call rather than return partial rows.
            FineLoggerFactory.getLogger().error("[FileDatasetPreview] Parse excel sheet failed, sheetIndex={}", FileDatasetLogSanitizer.maskId(String.valueOf(sheetIndex)), e);
            throw new IllegalStateException(e);
        }
        // The sheet id is the index as a string, which is the form parseSheetIndex reads back in
        // readRows. Types are resolved for every column up to totalColumns.
        return ParsedSheetDataBuilderSupport.buildSheet(String.valueOf(sheetIndex), sheetName, sheetIndex, totalRows, totalColumns, rows, dataRowLimit, typeCollector.resolveTypes(totalColumns));
    }

    /**
     * 描述：解析sheet索引，无效时返回0。
     * @param sheetId sheetId。
     * @return int 返回对应的数值结果。
     */
    private int parseSheetIndex(String sheetId) {
        if (StringUtils.isEmpty(sheetId)) {
            return 0;
        }
        try {
            // Negative numbers pass through unchanged, so "-1" gives -1, which resolveSheetName
            // then labels "Sheet0".
            return Integer.parseInt(sheetId);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 描述：转换行，公式单元格优先使用缓存结果。
     * @param excelRow excelRow。
     * @param formulaCachedValues 公式缓存值。
     * @return 列表形式的row对象。
     */
    private List<String> toRow(ExcelRow excelRow, Map<CellCoordinate, FormulaCachedCell> formulaCachedValues) {
        List<String> row = new ArrayList<String>();
        // A null row or an empty cell map gives an empty list.
        if (excelRow == null || excelRow.getCellMap() == null || excelRow.getCellMap().isEmpty()) {
            return row;
        }
        TreeMap<Integer, ExcelCell> cellMap = excelRow.getCellMap();
        // The cell map is sorted by column, so lastKey is the rightmost populated column. Gaps
        // before it are filled with "" through toCellValue(null), which keeps each value at its
        // column position.
        int maxColumn = cellMap.lastKey().intValue();
        for (int columnIndex = 0; columnIndex <= maxColumn; columnIndex++) {
            ExcelCell cell = cellMap.get(columnIndex);
            // A cached formula result found under the same row and column replaces the reader's
            // value for that cell.
            FormulaCachedCell cachedFormulaCell = formulaCachedValues.get(new CellCoordinate(excelRow.getRowNum(), columnIndex));
            row.add(cachedFormulaCell == null ? toCellValue(cell) : cachedFormulaCell.getValue());
        }
        return row;
    }

    /**
     * Unlike toRow, only populated columns are visited, so gaps add no type. Formula cells take
     * their type from the cached result rather than from the reader.
     */
    private void collectRowTypes(ParsedColumnTypeCollector typeCollector,
                                 ExcelRow excelRow,
                                 Map<CellCoordinate, FormulaCachedCell> formulaCachedValues) {
        if (excelRow == null || excelRow.getCellMap() == null || excelRow.getCellMap().isEmpty()) {
            return;
        }
        for (Map.Entry<Integer, ExcelCell> entry : excelRow.getCellMap().entrySet()) {
            int columnIndex = entry.getKey().intValue();
            FormulaCachedCell cachedFormulaCell = formulaCachedValues.get(new CellCoordinate(excelRow.getRowNum(), columnIndex));
            ParsedColumnType type = cachedFormulaCell == null ? resolveCellType(entry.getValue()) : cachedFormulaCell.getType();
            typeCollector.collect(columnIndex, type);
        }
    }

    /**
     * The library's DATE and NUMBER cell types are checked first, then the Java type of the value.
     * An empty string yields UNKNOWN, which the collector ignores.
     */
    private ParsedColumnType resolveCellType(ExcelCell cell) {
        if (cell == null || cell.getCellValue() == null) {
            return ParsedColumnType.UNKNOWN;
        }
        if (cell.getCellType() == com.fr.cbb.excel.enums.CellType.DATE) {
            return ParsedColumnType.DATE;
        }
        if (cell.getCellType() == com.fr.cbb.excel.enums.CellType.NUMBER) {
            return ParsedColumnType.NUMBER;
        }
        Object value = cell.getCellValue();
        if (value instanceof Number) {
            return ParsedColumnType.NUMBER;
        }
        if (value instanceof Date) {
            return ParsedColumnType.DATE;
        }
        if (value instanceof Boolean) {
            return ParsedColumnType.BOOLEAN;
        }
        return StringUtils.isEmpty(String.valueOf(value)) ? ParsedColumnType.UNKNOWN : ParsedColumnType.TEXT;
    }

    /**
     * 描述：转换单元格值。
     * @param cell cell。
     * @return 返回对应的单元格值，空单元格返回空字符串。
     */
    private String toCellValue(ExcelCell cell) {
        // Strings come back unchanged. Only a Date on a DATE-typed cell is formatted as
        // yyyy-MM-dd; every other value goes through String.valueOf.
        if (cell == null || cell.getCellValue() == null) {
            return "";
        }
        Object value = cell.getCellValue();
        if (value instanceof String) {
            return (String) value;
        }
        if (cell.getCellType() == com.fr.cbb.excel.enums.CellType.DATE && value instanceof Date) {
            return DATE_FORMAT.get().format((Date) value);
        }
        return String.valueOf(value);
    }

    /**
     * Scans the sheet with POI and keys each formula cell's cached result by its row and column;
     * an out-of-range index returns an empty map. A positive storedRowLimit stops the scan once
     * that many non-empty rows, header included, have been read. For example, a limit of 3 stops
     * after the third non-empty row even if blank rows lie between. A limit of zero or less scans
     * the whole sheet.
     */
    private Map<CellCoordinate, FormulaCachedCell> readFormulaCachedValues(FileDatasetInput input, int sheetIndex, int storedRowLimit) {
        Map<CellCoordinate, FormulaCachedCell> values = new HashMap<CellCoordinate, FormulaCachedCell>();
        try (InputStream inputStream = input.openStream();
             Workbook workbook = WorkbookFactory.create(inputStream)) {
            if (sheetIndex < 0 || sheetIndex >= workbook.getNumberOfSheets()) {
                return values;
            }
            Sheet sheet = workbook.getSheetAt(sheetIndex);
            // The workbook's 1904 flag changes how cached serial numbers are mapped to dates in
            // cachedNumericFormulaValue.
            boolean use1904Dates = isDate1904(workbook);
            DataFormatter dataFormatter = new DataFormatter();
            int storedRows = 0;
            for (Row row : sheet) {
                for (Cell cell : row) {
                    // Cells are read before the empty-row check, so the row that reaches the limit
                    // still has its formulas cached.
                    readFormulaCachedValue(cell, use1904Dates, dataFormatter, values);
                }
                if (!isEmptyRow(row)) {
                    storedRows++;
                }
                if (storedRowLimit > 0 && storedRows >= storedRowLimit) {
                    break;
                }
            }
        } catch (Exception e) {
            // The failure is logged at info level without the exception, and the map gathered so
            // far is returned, so parsing continues with the reader's values.
            FineLoggerFactory.getLogger().info("[FileDatasetPreview] Read excel formula cache failed");
        }
        return values;
    }

    private void readFormulaCachedValue(Cell cell,
                                        boolean use1904Dates,
                                        DataFormatter dataFormatter,
                                        Map<CellCoordinate, FormulaCachedCell> values) {
        // Only FORMULA cells are cached; plain cells keep the reader's value.
        if (cell == null || cell.getCellType() != com.fr.third.v2.org.apache.poi.ss.usermodel.CellType.FORMULA) {
            return;
        }
        FormulaCachedCell value = cachedFormulaValue(cell, use1904Dates, dataFormatter);
        // Results of an unhandled type, or with null text, are left out, so the reader's value is
        // used for those cells.
        if (value == null || value.getValue() == null) {
            return;
        }
        values.put(new CellCoordinate(cell.getRowIndex(), cell.getColumnIndex()), value);
    }

    /**
     * Maps the cached result type to display text and a column type. An error result becomes the
     * error's text, such as "#DIV/0!", typed as TEXT; any other result type returns null.
     */
    private FormulaCachedCell cachedFormulaValue(Cell cell, boolean use1904Dates, DataFormatter dataFormatter) {
        if (cell.getCachedFormulaResultType() == com.fr.third.v2.org.apache.poi.ss.usermodel.CellType.NUMERIC) {
            return cachedNumericFormulaValue(cell, use1904Dates, dataFormatter);
        }
        if (cell.getCachedFormulaResultType() == com.fr.third.v2.org.apache.poi.ss.usermodel.CellType.STRING) {
            return new FormulaCachedCell(cell.getStringCellValue(), ParsedColumnType.TEXT);
        }
        if (cell.getCachedFormulaResultType() == com.fr.third.v2.org.apache.poi.ss.usermodel.CellType.BOOLEAN) {
            return new FormulaCachedCell(String.valueOf(cell.getBooleanCellValue()), ParsedColumnType.BOOLEAN);
        }
        if (cell.getCachedFormulaResultType() == com.fr.third.v2.org.apache.poi.ss.usermodel.CellType.ERROR) {
            return new FormulaCachedCell(FormulaError.forInt(cell.getErrorCellValue()).getString(), ParsedColumnType.TEXT);
        }
        return null;
    }

    private FormulaCachedCell cachedNumericFormulaValue(Cell cell, boolean use1904Dates, DataFormatter dataFormatter) {
        double numericValue = cell.getNumericCellValue();
        // A number counts as a date only when its style has a date format and the number is a
        // valid Excel date; otherwise it is formatted as a number.
        if (isDateFormatted(cell) && DateUtil.isValidExcelDate(numericValue)) {
            Date date = DateUtil.getJavaDate(numericValue, use1904Dates);
            return new FormulaCachedCell(DATE_FORMAT.get().format(date), ParsedColumnType.DATE);
        }
        CellStyle style = cell.getCellStyle();
        // Uses the cell's number format when a style exists, so 1.5 with format "0.00" becomes
        // "1.50"; without a style, String.valueOf gives "1.5".
        String value = style == null
                ? String.valueOf(numericValue)
                : dataFormatter.formatRawCellContents(numericValue, style.getDataFormat(), style.getDataFormatString());
        return new FormulaCachedCell(value, ParsedColumnType.NUMBER);
    }

    private boolean isDate1904(Workbook workbook) {
        // Workbooks that don't implement Date1904Support are treated as using the 1900 date
        // system.
        return workbook instanceof Date1904Support && ((Date1904Support) workbook).isDate1904();
    }

    /**
     * A missing row, or a row whose cells are all BLANK, counts as empty toward the scan limit.
     */
    private boolean isEmptyRow(Row row) {
        if (row == null) {
            return true;
        }
        for (Cell cell : row) {
            if (cell != null && cell.getCellType() != com.fr.third.v2.org.apache.poi.ss.usermodel.CellType.BLANK) {
                return false;
            }
        }
        return true;
    }

    private boolean isDateFormatted(Cell cell) {
        CellStyle style = cell.getCellStyle();
        return style != null && DateUtil.isADateFormat(style.getDataFormat(), style.getDataFormatString());
    }

    /**
     * Value key for the formula cache: equal row and column indexes give equal keys and equal
     * hashes, which HashMap lookup relies on.
     */
    static class CellCoordinate {
        private final int rowIndex;
        private final int columnIndex;

        CellCoordinate(int rowIndex, int columnIndex) {
            this.rowIndex = rowIndex;
            this.columnIndex = columnIndex;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof CellCoordinate)) {
                return false;
            }
            CellCoordinate other = (CellCoordinate) obj;
            return this.rowIndex == other.rowIndex && this.columnIndex == other.columnIndex;
        }

        @Override
        public int hashCode() {
            int result = this.rowIndex;
            result = 31 * result + this.columnIndex;
            return result;
        }
    }

    /**
     * A cached formula result, holding the display text used by toRow and the column type used by
     * collectRowTypes.
     */
    static class FormulaCachedCell {
        private final String value;
        private final ParsedColumnType type;

        FormulaCachedCell(String value, ParsedColumnType type) {
            this.value = value;
            this.type = type;
        }

        String getValue() {
            return this.value;
        }

        ParsedColumnType getType() {
            return this.type;
        }
    }
}
