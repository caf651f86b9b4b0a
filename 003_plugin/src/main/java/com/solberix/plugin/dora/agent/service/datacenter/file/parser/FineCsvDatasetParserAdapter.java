/*
 * Reads a CSV file into a single sheet of text rows. parseMetadata and readRows both use the same
 * parse routine and differ only in the row limit they pass. parse reads a sample of up to 64 KB to
 * choose between UTF-8 and GB18030, pushes the sample back, and streams the records through Apache
 * Commons CSV in Excel format. Blank records are skipped; the others add to the row total and the
 * widest column count, records after the first feed the column type collector, and rows are kept
 * while the stored-row limit allows. Each parse opens a fresh stream from the input, so every call
 * reads the file from the start.
 */
package com.solberix.plugin.dora.agent.service.datacenter.file.parser;

import com.solberix.plugin.dora.agent.service.datacenter.file.FileDatasetRowsQuery;
import com.solberix.plugin.dora.agent.service.datacenter.file.security.FileDatasetLogSanitizer;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.third.v2.org.apache.commons.csv.CSVFormat;
import com.fr.third.v2.org.apache.commons.csv.CSVParser;
import com.fr.third.v2.org.apache.commons.csv.CSVRecord;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 基于 Apache Commons CSV 的 CSV 文件解析适配器。
 */
public class FineCsvDatasetParserAdapter implements FileDatasetParser {

    /**
     * CSV 编码探测样本大小。
     */
    private static final int ENCODING_DETECT_SAMPLE_BYTES = 64 * 1024;

    /**
     * 中文 Windows 场景下非 UTF-8 CSV 的兼容编码。
     */
    private static final Charset CHINESE_ANSI_CHARSET = Charset.forName("GB18030");

    @Override
    public ParsedFileDataset parseMetadata(FileDatasetInput input, String fileName, int rowLimit) {
        ParsedSheetData sheet = parse(input, fileName, rowLimit);
        return ParsedFileDataset.builder().sheets(Collections.singletonList(sheet)).build();
    }

    @Override
    public ParsedSheetData readRows(FileDatasetInput input, String fileName, FileDatasetRowsQuery query) {
        // A null query or a null preview limit passes 0 as the row limit. Either way the whole
        // file is still read, so the row and column totals cover every record.
        return parse(input, fileName, query == null || query.getPreviewLimit() == null ? 0 : query.getPreviewLimit());
    }

    @Override
    public boolean supports(String fileName) {
        // The extension match ignores case, so report.CSV is supported; a null or empty name is
        // not.
        return StringUtils.isNotEmpty(fileName) && fileName.toLowerCase().endsWith(".csv");
    }

    /**
     * 解析 csv 文档。
     *
     * <p>逐条解析记录并统计行列数，首行之后的记录参与列类型收集，再按 storedRowLimit 保留预览行。</p>
     *
     * @param input FileDatasetInput文件输入
     * @param fileName 输入文件名
     * @param dataRowLimit 预览行
     * @return 表格解析结果
     */
    private ParsedSheetData parse(FileDatasetInput input, String fileName, int dataRowLimit) {
        List<List<String>> storedRows = new ArrayList<List<String>>();
        ParsedColumnTypeCollector typeCollector = ParsedColumnTypeCollector.create();
        int totalRows = 0;
        int totalColumns = 0;
        int storedRowLimit = ParsedSheetDataBuilderSupport.toStoredRowLimit(dataRowLimit);
        // 先取样探测编码：带 UTF-8 BOM 或能按 UTF-8 严格解码时使用 UTF-8，否则按 GB18030 处理。
        try (InputStream inputStream = input.openStream()) {
            // The pushback buffer is the same size as the sample, so the full sample of up to
            // 65536 bytes can be unread; unreading more than the buffer holds would throw.
            PushbackInputStream pushbackInputStream = new PushbackInputStream(inputStream, ENCODING_DETECT_SAMPLE_BYTES);
            byte[] detectSample = new byte[ENCODING_DETECT_SAMPLE_BYTES];
            int sampleLength = readSample(pushbackInputStream, detectSample);
            if (sampleLength > 0) {
                // 把样本字节推回，保证行解析从文件开头读取。
                pushbackInputStream.unread(detectSample, 0, sampleLength);
            }
            // detectSample still holds the bytes after unread, so detection reads the array while
            // the stream is back at its start.
            Charset csvCharset = detectCharset(detectSample, sampleLength);
            // 行解析使用探测到的编码。
            try (Reader reader = new InputStreamReader(pushbackInputStream, csvCharset)) {
                // 使用 Apache Commons CSV 的 EXCEL 兼容格式处理引号字段、转义双引号和跨行单元格。
                try (CSVParser parser = CSVFormat.EXCEL.parse(reader)) {
                    for (CSVRecord record : parser) {
                        List<String> row = toRow(record);
                        // 跳过空行，不计入行数、列数和列类型。
                        if (ParsedSheetDataBuilderSupport.isEmptyRow(row)) {
                            continue;
                        }
                        totalRows++;
                        // Rows can differ in length; with non-empty rows of 3, 5 and 4 cells, this
                        // ends at 5.
                        totalColumns = Math.max(totalColumns, row.size());
                        // The first non-empty record still counts toward the totals and may be
                        // stored, but it is left out of type collection, so only later records
                        // shape the column types.
                        if (totalRows > 1) {
                            collectRowTypes(typeCollector, row);
                        }
                        if (ParsedSheetDataBuilderSupport.shouldStoreRow(storedRowLimit, storedRows.size())) {
                            storedRows.add(row);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            FineLoggerFactory.getLogger().error("[FileDatasetPreview] Parse csv failed, fileName={}",
                    FileDatasetLogSanitizer.maskFileName(fileName), ex);
            // Failures from opening, detection or parsing are logged with a masked file name and
            // rethrown unchecked, so no partial sheet is returned.
            throw new IllegalStateException(ex);
        }
        // Types are resolved for the widest column count, so a column that appears only in some
        // rows still gets a type; a null file name gives the sheet name CSV.
        return ParsedSheetDataBuilderSupport.buildSheet("0", fileName == null ? "CSV" : fileName,
                0, totalRows, totalColumns,
                storedRows, dataRowLimit, typeCollector.resolveTypes(totalColumns));
    }

    /**
     * 把一条 CSV 记录追加到列类型收集器。
     */
    private void collectRowTypes(ParsedColumnTypeCollector typeCollector, List<String> row) {
        for (int i = 0; i < row.size(); i++) {
            typeCollector.collectValue(i, row.get(i));
        }
    }

    /**
     * 把 CSV 记录转换成行值列表。
     *
     * @param record CSV 记录
     * @return 行值
     */
    private List<String> toRow(CSVRecord record) {
        List<String> row = new ArrayList<String>();
        if (record == null) {
            return row;
        }
        for (int i = 0; i < record.size(); i++) {
            String value = record.get(i);
            // A null cell becomes an empty string, and only the cell at index 0 is checked for a
            // BOM.
            row.add(removeBom(value == null ? "" : value, i == 0));
        }
        return row;
    }

    /**
     * 去掉首个单元格可能残留的 UTF-8 BOM。
     */
    private String removeBom(String cellValue, boolean firstCell) {
        if (!firstCell || cellValue == null) {
            return cellValue;
        }
        // 只处理每行第一个单元格，后续单元格保持原文。
        if (!cellValue.startsWith("\uFEFF")) {
            return cellValue;
        }
        // A BOM makes detection pick UTF-8, which leaves U+FEFF at the start of the text; this
        // drops that one character from the first cell of any record.
        return cellValue.substring(1);
    }

    private int readSample(InputStream inputStream, byte[] sample) throws Exception {
        int readCount = 0;
        // 单次 read 可能只返回少量字节，循环读到样本填满或流结束。
        while (readCount < sample.length) {
            int current = inputStream.read(sample, readCount, sample.length - readCount);
            // If the stream ends before the buffer fills, the sample is short, and detectCharset
            // treats it as the whole file.
            if (current == -1) {
                break;
            }
            readCount += current;
        }
        return readCount;
    }

    private Charset detectCharset(byte[] sample, int sampleLength) {
        // 带 UTF-8 BOM 的 CSV 按 UTF-8 解码，BOM 在首个单元格中去掉。
        if (sampleLength >= 3 && (sample[0] & 0xFF) == 0xEF && (sample[1] & 0xFF) == 0xBB
                && (sample[2] & 0xFF) == 0xBF) {
            return StandardCharsets.UTF_8;
        }
        // 样本填满时可能截断末尾的多字节字符，此时不把末尾视为输入结束。
        if (canDecode(sample, sampleLength, StandardCharsets.UTF_8, sampleLength < sample.length)) {
            return StandardCharsets.UTF_8;
        }
        return CHINESE_ANSI_CHARSET;
    }

    private boolean canDecode(byte[] sample, int sampleLength, Charset charset, boolean endOfInput) {
        CharsetDecoder decoder = charset.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        CoderResult result = decoder.decode(ByteBuffer.wrap(sample, 0, sampleLength),
                CharBuffer.allocate(sampleLength), endOfInput);
        // Only malformed or unmappable input counts as a failure; underflow from a truncated tail
        // does not.
        return !result.isError();
    }
}
