/*
 * Reads the cached results of formula cells from one sheet of a spreadsheet file and returns them
 * keyed by zero-based row and column, each as display text plus a column type. The input is copied
 * to a temp file and opened as an OOXML package, and the chosen sheet's XML is streamed through a
 * SAX handler that records only cells holding a formula element. If the file turns out to be an
 * OLE2 workbook, the same temp file is read through the workbook model instead. Both paths stop
 * early once a positive row limit is reached, and the temp file is deleted before returning.
 */
package com.solberix.plugin.dora.agent.service.datacenter.file.parser;

import com.solberix.plugin.dora.agent.service.datacenter.file.parser.FineExcelDatasetParserAdapter.CellCoordinate;
import com.solberix.plugin.dora.agent.service.datacenter.file.parser.FineExcelDatasetParserAdapter.FormulaCachedCell;
import com.fr.log.FineLoggerFactory;
import com.fr.third.v2.org.apache.poi.openxml4j.exceptions.OLE2NotOfficeXmlFileException;
import com.fr.third.v2.org.apache.poi.openxml4j.opc.OPCPackage;
import com.fr.third.v2.org.apache.poi.openxml4j.opc.PackageAccess;
import com.fr.third.v2.org.apache.poi.ss.usermodel.Cell;
import com.fr.third.v2.org.apache.poi.ss.usermodel.CellStyle;
import com.fr.third.v2.org.apache.poi.ss.usermodel.CellType;
import com.fr.third.v2.org.apache.poi.ss.usermodel.DataFormatter;
import com.fr.third.v2.org.apache.poi.ss.usermodel.Date1904Support;
import com.fr.third.v2.org.apache.poi.ss.usermodel.DateUtil;
import com.fr.third.v2.org.apache.poi.ss.usermodel.FormulaError;
import com.fr.third.v2.org.apache.poi.ss.usermodel.Row;
import com.fr.third.v2.org.apache.poi.ss.usermodel.Sheet;
import com.fr.third.v2.org.apache.poi.ss.usermodel.Workbook;
import com.fr.third.v2.org.apache.poi.ss.usermodel.WorkbookFactory;
import com.fr.third.v2.org.apache.poi.ss.util.CellReference;
import com.fr.third.v2.org.apache.poi.util.XMLHelper;
import com.fr.third.v2.org.apache.poi.xssf.eventusermodel.XSSFReader;
import com.fr.third.v2.org.apache.poi.xssf.model.SharedStringsTable;
import com.fr.third.v2.org.apache.poi.xssf.model.StylesTable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Instances are single-use: the static entry point builds one per call, so the result map is never
 * shared between calls.
 */
final class FormulaCachedValueExtractor {

    /**
     * Date results are reduced to a day and rendered in year-month-day form; any time of day is
     * dropped.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /**
     * Zero-based sheet position, in package order for the streaming path and workbook order for
     * the OLE2 path.
     */
    private final int sheetIndex;
    /**
     * Both checks require this to be greater than 0, so 0 or a negative value means every row is
     * read.
     */
    private final int storedRowLimit;
    /**
     * The SAX handler gets this same map and writes into it, so entries stored before parsing is
     * cut short are still returned.
     */
    private final Map<CellCoordinate, FormulaCachedCell> values;

    private FormulaCachedValueExtractor(int sheetIndex, int storedRowLimit) {
        this.sheetIndex = sheetIndex;
        this.storedRowLimit = storedRowLimit;
        this.values = new HashMap<>();
    }

    /**
     * 提取公式缓存值。自动处理 xlsx 和 xls 格式。
     */
    public static Map<CellCoordinate, FormulaCachedCell> extract(FileDatasetInput input, int sheetIndex, int storedRowLimit) {
        return new FormulaCachedValueExtractor(sheetIndex, storedRowLimit).doExtract(input);
    }

    /**
     * tempFile is declared outside the try so that the OLE2 fallback and the finally block can
     * both reach it.
     */
    private Map<CellCoordinate, FormulaCachedCell> doExtract(FileDatasetInput input) {
        File tempFile = null;
        try {
            tempFile = copyToTempFile(input);
            try (OPCPackage pkg = OPCPackage.open(tempFile, PackageAccess.READ)) {
                extractFromPackage(pkg);
            }
            return values;
        } catch (SAXException e) {
            // The XML reader may wrap the handler's stop signal in a SAXException; that case is a
            // normal early stop and keeps the partial map.
            if (e.getException() instanceof StopParsingException) {
                return values;
            }
            FineLoggerFactory.getLogger().error("[FileDatasetPreview] Formula SAX error", e);
            return new HashMap<>();
        } catch (StopParsingException e) {
            return values;
        } catch (final OLE2NotOfficeXmlFileException e) {
            return extractFromHssf(tempFile);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FileDatasetPreview] Formula extract error", e);
            return new HashMap<>();
        } finally {
            if (tempFile != null) {
                tempFile.delete();
            }
        }
    }

    /**
     * If reading or writing fails, the partial temp file is deleted and the exception is rethrown,
     * so doExtract's tempFile stays null and its finally block has nothing to delete.
     */
    private File copyToTempFile(FileDatasetInput input) throws Exception {
        File tempFile = File.createTempFile("formula-cache-", ".tmp");
        try (InputStream stream = input.openStream();
             FileOutputStream fos = new FileOutputStream(tempFile)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = stream.read(buf)) != -1) {
                fos.write(buf, 0, n);
            }
        } catch (Exception e) {
            tempFile.delete();
            throw e;
        }
        return tempFile;
    }

    private void extractFromPackage(OPCPackage pkg) throws Exception {
        // Shared strings and styles are loaded before the sheet so the handler can resolve "s"
        // indices and number formats while streaming.
        XSSFReader reader = new XSSFReader(pkg);
        SharedStringsTable sst = reader.getSharedStringsTable();
        StylesTable styles = reader.getStylesTable();
        boolean use1904Dates = readDate1904(reader);

        InputStream targetSheet = openTargetSheet(reader);
        // A sheet index past the last sheet yields no stream and leaves the map empty.
        if (targetSheet == null) {
            return;
        }
        try {
            SheetHandler handler = new SheetHandler(sst, styles, use1904Dates, values, storedRowLimit);
            parseSheet(targetSheet, handler);
        } finally {
            // Closed in finally so the sheet stream is released even when the stop signal aborts
            // parsing.
            targetSheet.close();
        }
    }

    /**
     * Closes the first sheetIndex streams and returns the next one; for example, index 2 skips two
     * sheets and returns the third. A negative index skips nothing and returns the first sheet.
     */
    private InputStream openTargetSheet(XSSFReader reader) throws Exception {
        Iterator<InputStream> sheets = reader.getSheetsData();
        for (int i = 0; i < sheetIndex && sheets.hasNext(); i++) {
            sheets.next().close();
        }
        return sheets.hasNext() ? sheets.next() : null;
    }

    private void parseSheet(InputStream sheetStream, SheetHandler handler) throws Exception {
        // The handler receives element events as the XML streams, so no cell model is built for
        // the sheet.
        XMLReader xmlReader = XMLHelper.newXMLReader();
        xmlReader.setContentHandler(handler);
        xmlReader.parse(new InputSource(sheetStream));
    }

    /**
     * Only the first 4096 bytes of the workbook XML are decoded as UTF-8 and searched for the
     * date1904 attribute in four quote and value spellings. An attribute beyond that prefix is not
     * seen, and any read error gives false, meaning the 1900 date system.
     */
    private static boolean readDate1904(XSSFReader reader) {
        try (InputStream wbStream = reader.getWorkbookData()) {
            byte[] bytes = new byte[4096];
            int total = 0;
            int n;
            // read may return fewer bytes than asked for, so the loop keeps filling until the
            // buffer is full or the stream ends.
            while (total < bytes.length && (n = wbStream.read(bytes, total, bytes.length - total)) != -1) {
                total += n;
            }
            String content = new String(bytes, 0, total, StandardCharsets.UTF_8);
            return content.contains("date1904=\"1\"") || content.contains("date1904='1'")
                    || content.contains("date1904=\"true\"") || content.contains("date1904='true'");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * SAX handler for streaming sheet XML.
     * Only captures cells with <f> (formula), skips everything else.
     */
    private static class SheetHandler extends DefaultHandler {

        /**
         * One formatter is reused for every cell of the sheet.
         */
        private final DataFormatter dataFormatter = new DataFormatter();

        private final SharedStringsTable sst;
        private final StylesTable styles;
        private final boolean use1904Dates;
        private final Map<CellCoordinate, FormulaCachedCell> values;
        private final int storedRowLimit;

        // 当前 cell 状态
        private final StringBuilder content = new StringBuilder();
        /**
         * Set when an f element starts inside the current c element and reset by beginCell; only
         * cells with this flag set produce entries.
         */
        private boolean inFormulaCell;
        private String cellRef;
        private String cellType;
        private int styleIndex;
        /**
         * Stays null until a v element ends inside a formula cell, so formula cells without a
         * cached value are skipped.
         */
        private String cachedValue;
        /**
         * Counts closed row elements, including rows with no formulas, and is compared against
         * storedRowLimit in characters.
         */
        private int processedRows;

        SheetHandler(SharedStringsTable sst, StylesTable styles, boolean use1904Dates,
                     Map<CellCoordinate, FormulaCachedCell> values, int storedRowLimit) {
            this.sst = sst;
            this.styles = styles;
            this.use1904Dates = use1904Dates;
            this.values = values;
            this.storedRowLimit = storedRowLimit;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attrs) {
            // Clearing at every element start means that at the end of a v element the buffer
            // holds only that element's text.
            content.setLength(0);
            if ("c".equals(qName)) {
                beginCell(attrs);
            } else if ("f".equals(qName)) {
                inFormulaCell = true;
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if ("v".equals(qName) && inFormulaCell) {
                // Cached string results keep their surrounding whitespace; other values are
                // trimmed because they are parsed as numbers, indices or codes.
                cachedValue = "str".equals(cellType) ? content.toString() : content.toString().trim();
            }
            // Empty cached values such as an empty v element are not stored.
            if ("c".equals(qName) && inFormulaCell && cachedValue != null && !cachedValue.isEmpty()) {
                commitFormulaCell();
            }
            if ("row".equals(qName)) {
                processedRows++;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // The limit is checked only when character data arrives. With a limit of 100, the
            // first text after the hundredth row closes throws, before any cell of row 101 reaches
            // its closing tag, so exactly 100 row elements are kept.
            if (storedRowLimit > 0 && processedRows >= storedRowLimit) {
                throw new StopParsingException();
            }
            content.append(ch, start, length);
        }

        private void beginCell(Attributes attrs) {
            cellRef = attrs.getValue("r");
            cellType = attrs.getValue("t");
            String s = attrs.getValue("s");
            // A missing s attribute means style index 0.
            styleIndex = (s != null) ? Integer.parseInt(s) : 0;
            inFormulaCell = false;
            cachedValue = null;
        }

        private void commitFormulaCell() {
            FormulaCachedCell result = resolveFormulaValue(cachedValue, cellType, styleIndex);
            if (result != null) {
                // CellReference turns an "r" value such as C5 into zero-based row 4 and column 2.
                CellReference ref = new CellReference(cellRef);
                values.put(new CellCoordinate(ref.getRow(), ref.getCol()), result);
            }
        }

        /**
         * Dispatches on the t attribute; any other type, including an absent one, is treated as
         * numeric.
         */
        private FormulaCachedCell resolveFormulaValue(String valueText, String cellType, int styleIndex) {
            if ("s".equals(cellType)) {
                return resolveSharedString(valueText);
            }
            if ("str".equals(cellType)) {
                return new FormulaCachedCell(valueText, ParsedColumnType.TEXT);
            }
            if ("b".equals(cellType)) {
                // Only "1" maps to TRUE; every other value gives FALSE.
                return new FormulaCachedCell("1".equals(valueText) ? "TRUE" : "FALSE", ParsedColumnType.BOOLEAN);
            }
            if ("e".equals(cellType)) {
                return resolveError(valueText);
            }
            return resolveNumeric(valueText, styleIndex);
        }

        /**
         * A non-numeric or out-of-range index makes the lookup throw, which returns null so the
         * cell is skipped.
         */
        private FormulaCachedCell resolveSharedString(String indexStr) {
            try {
                int idx = Integer.parseInt(indexStr);
                String text = sst.getItemAt(idx).getString();
                return new FormulaCachedCell(text, ParsedColumnType.TEXT);
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * The numeric error code maps to its display text, for example #DIV/0!; an unknown code
         * throws and returns null.
         */
        private FormulaCachedCell resolveError(String errorCodeStr) {
            try {
                int code = Integer.parseInt(errorCodeStr);
                return new FormulaCachedCell(FormulaError.forInt(code).getString(), ParsedColumnType.TEXT);
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * A value is a date only if its style has a date-like format and the number is a valid
         * Excel date serial; it is then converted using the 1904 flag and the system default time
         * zone. Otherwise the cell's own number format is applied, so 0.5 with format "0%" becomes
         * "50%".
         */
        private FormulaCachedCell resolveNumeric(String valueText, int styleIndex) {
            try {
                double numericValue = Double.parseDouble(valueText);
                CellStyle style = styles.getStyleAt(styleIndex);
                if (style != null && DateUtil.isADateFormat(style.getDataFormat(), style.getDataFormatString())
                        && DateUtil.isValidExcelDate(numericValue)) {
                    Date date = DateUtil.getJavaDate(numericValue, use1904Dates);
                    return new FormulaCachedCell(
                            LocalDate.from(date.toInstant().atZone(ZoneId.systemDefault())).format(DATE_FORMAT),
                            ParsedColumnType.DATE);
                }
                // Without a style, Java's double text is used, so 3 becomes "3.0".
                String formatted = (style == null) ? String.valueOf(numericValue)
                        : dataFormatter.formatRawCellContents(numericValue, style.getDataFormat(), style.getDataFormatString());
                return new FormulaCachedCell(formatted, ParsedColumnType.NUMBER);
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    /**
     * Unchecked so it can be thrown out of SAX callbacks, which declare only SAXException; it
     * carries no data and serves as a stop signal.
     */
    private static class StopParsingException extends RuntimeException {
    }

    /**
     * Counts only non-empty rows, unlike the streaming path, which counts every row element. The
     * loop breaks after the limit-th non-empty row has been processed, so that row's formulas are
     * kept. Rows containing only blank cells do not count toward the limit.
     */
    private Map<CellCoordinate, FormulaCachedCell> extractFromHssf(final File tempFile) {
        try (final Workbook workbook = WorkbookFactory.create(tempFile)) {
            // An out-of-range sheet index returns an empty map instead of letting getSheetAt
            // throw.
            if (sheetIndex < 0 || sheetIndex >= workbook.getNumberOfSheets()) {
                return new HashMap<>();
            }
            final Sheet sheet = workbook.getSheetAt(sheetIndex);
            // The 1904 flag is used only when the workbook type exposes it; otherwise the 1900
            // system is assumed.
            final boolean use1904Dates = workbook instanceof Date1904Support && ((Date1904Support) workbook).isDate1904();
            final DataFormatter formatter = new DataFormatter();
            final Map<CellCoordinate, FormulaCachedCell> hssfValues = new HashMap<>();
            int rows = 0;
            for (final Row row : sheet) {
                for (final Cell cell : row) {
                    if (cell.getCellType() != CellType.FORMULA) {
                        continue;
                    }
                    final FormulaCachedCell result = resolveHssfFormulaValue(cell, use1904Dates, formatter);
                    // Null results and results whose value is null are not stored.
                    if (result != null && result.getValue() != null) {
                        hssfValues.put(new CellCoordinate(cell.getRowIndex(), cell.getColumnIndex()), result);
                    }
                }
                if (!isEmptyRow(row)) {
                    rows++;
                }
                if (storedRowLimit > 0 && rows >= storedRowLimit) {
                    break;
                }
            }
            return hssfValues;
        } catch (Exception e) {
            // Any failure is logged with the exception, and all values from this workbook are
            // dropped.
            FineLoggerFactory.getLogger().error("[FileDatasetPreview] HSSF formula extract failed", e);
            return new HashMap<>();
        }
    }

    private FormulaCachedCell resolveHssfFormulaValue(final Cell cell, final boolean use1904Dates,
                                                      final DataFormatter formatter) {
        // Switches on the cached result type, not on the formula itself; any type not listed, such
        // as BLANK, gives null.
        switch (cell.getCachedFormulaResultType()) {
            case NUMERIC:
                final double numericValue = cell.getNumericCellValue();
                final CellStyle style = cell.getCellStyle();
                if (style != null && DateUtil.isADateFormat(style.getDataFormat(), style.getDataFormatString())
                        && DateUtil.isValidExcelDate(numericValue)) {
                    final Date date = DateUtil.getJavaDate(numericValue, use1904Dates);
                    return new FormulaCachedCell(
                            DATE_FORMAT.format(LocalDate.from(date.toInstant().atZone(ZoneId.systemDefault()))),
                            ParsedColumnType.DATE);
                }
                final String formatted = style == null ? String.valueOf(numericValue)
                        : formatter.formatRawCellContents(numericValue, style.getDataFormat(), style.getDataFormatString());
                return new FormulaCachedCell(formatted, ParsedColumnType.NUMBER);
            case STRING:
                return new FormulaCachedCell(cell.getStringCellValue(), ParsedColumnType.TEXT);
            case BOOLEAN:
                // String.valueOf produces lowercase true or false here, while the streaming path
                // writes TRUE or FALSE.
                return new FormulaCachedCell(String.valueOf(cell.getBooleanCellValue()), ParsedColumnType.BOOLEAN);
            case ERROR:
                return new FormulaCachedCell(FormulaError.forInt(cell.getErrorCellValue()).getString(), ParsedColumnType.TEXT);
            default:
                return null;
        }
    }

    /**
     * A null row, or a row whose cells are all null or BLANK, counts as empty; a cell of any other
     * type, including a formula, makes the row non-empty.
     */
    private static boolean isEmptyRow(final Row row) {
        if (row == null) {
            return true;
        }
        for (final Cell cell : row) {
            if (cell != null && cell.getCellType() != CellType.BLANK) {
                return false;
            }
        }
        return true;
    }
}
