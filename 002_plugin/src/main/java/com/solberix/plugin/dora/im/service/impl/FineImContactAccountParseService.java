/*
 * Turns an uploaded spreadsheet into a list of items, each pairing a user name with an external
 * identity. parseAccounts checks its arguments, then parseExcel caps the file size and streams the
 * first sheet through the nested listener, which receives every row, header rows included. The
 * listener first looks for a row that holds both requested column titles, then reads each later
 * row from those two column positions, skipping rows where both cells are blank. Limit breaches, a
 * missing header and any failure while reading reach the caller as IllegalArgumentException.
 */
package com.solberix.plugin.dora.im.service.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.dora.im.service.ImContactAccountParseService;
import com.solberix.plugin.dora.im.service.adapter.ImChannelType;
import com.solberix.plugin.dora.im.service.dto.ImContactAccountMappingItemDTO;
import com.solberix.plugin.dora.im.service.dto.ImContactAccountParseResultDTO;
import com.fr.log.FineLoggerFactory;
import com.fr.third.springframework.web.multipart.MultipartFile;
import com.fr.third.v2.com.alibaba.excel.EasyExcel;
import com.fr.third.v2.com.alibaba.excel.context.AnalysisContext;
import com.fr.third.v2.com.alibaba.excel.event.AnalysisEventListener;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@AutoBind
public class FineImContactAccountParseService implements ImContactAccountParseService {

    /**
     * A 20 MiB cap, checked against the size the upload reports before any bytes are read.
     */
    private static final long MAX_FILE_SIZE_BYTES = 20L * 1024 * 1024;
    /**
     * Cap on rows read after the header row; blank rows count toward it as well.
     */
    private static final int MAX_DATA_ROWS = 50_000;

    @Override
    public ImContactAccountParseResultDTO parseAccounts(String channelType,
                                                        String doraUserNameColumn,
                                                        String externalIdentityColumn,
                                                        MultipartFile file) {
        if (file == null || file.isEmpty()) {
            throw new IllegalArgumentException("Excel file must not be empty");
        }
        // The converted channel type only feeds the two log lines; the parsed items do not depend
        // on it.
        ImChannelType normalizedChannelType = ImChannelType.fromValue(channelType);
        // Column titles are trimmed because header cells are trimmed before comparison, e.g. "
        // Name " matches a cell holding "Name".
        String normalizedDoraUserNameColumn = requireText(doraUserNameColumn, "doraUserNameColumn can not be blank");
        String normalizedExternalIdentityColumn = requireText(externalIdentityColumn, "externalIdentityColumn can not be blank");
        FineLoggerFactory.getLogger().info(
                "Parsing contact accounts, channelType={}, fileName={}",
                normalizedChannelType.name(),
                file.getOriginalFilename()
        );
        List<ImContactAccountMappingItemDTO> items = parseExcel(file, normalizedDoraUserNameColumn, normalizedExternalIdentityColumn);
        FineLoggerFactory.getLogger().info(
                "Parsed contact accounts successfully, channelType={}, count={}",
                normalizedChannelType.name(),
                items.size()
        );
        return ImContactAccountParseResultDTO.builder()
                .items(items)
                .build();
    }

    private List<ImContactAccountMappingItemDTO> parseExcel(MultipartFile file,
                                                             String doraUserNameColumn,
                                                             String externalIdentityColumn) {
        // The size check runs before the stream is opened, so an oversized upload fails without
        // being parsed.
        validateFileSize(file);
        ContactAccountListener listener = new ContactAccountListener(doraUserNameColumn, externalIdentityColumn);
        try (InputStream inputStream = file.getInputStream()) {
            // headRowNumber(0) tells EasyExcel that no row is a header, so the title row reaches
            // the listener like any data row and the listener can find it on any row of the sheet.
            EasyExcel.read(inputStream, listener).sheet().headRowNumber(0).doRead();
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "Failed to parse contact accounts, fileName={}",
                    file.getOriginalFilename(),
                    e
            );
            throw new IllegalArgumentException("Failed to parse Excel file", e);
        }
        // Reached only after doRead returns normally, so a partly filled list is never handed back
        // after a failure.
        return listener.getItems();
    }

    private void validateFileSize(MultipartFile file) {
        long fileSize = file.getSize();
        if (fileSize > MAX_FILE_SIZE_BYTES) {
            // Integer division truncates: 25,165,824 bytes reports "24MB exceeds limit 20MB",
            // while 20,971,521 bytes, one byte over, reports "20MB exceeds limit 20MB".
            throw new IllegalArgumentException("File size " + fileSize / 1024 / 1024 + "MB exceeds limit " + MAX_FILE_SIZE_BYTES / 1024 / 1024 + "MB");
        }
    }

    /**
     * Returns the trimmed value; null, empty and whitespace-only input all fail with the given
     * message.
     */
    private String requireText(String value, String message) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(message);
        }
        return value.trim();
    }

    /**
     * Holds the state of one parse, and a new instance is made per file. doraColIdx doubles as a
     * mode flag: while it is null, each row is scanned as a possible header, and once set, every
     * following row is read as data.
     */
    private static class ContactAccountListener extends AnalysisEventListener<Map<Integer, String>> {

        private final String doraUserNameColumn;
        private final String externalIdentityColumn;
        private final List<ImContactAccountMappingItemDTO> items = new ArrayList<>();
        private Integer doraColIdx;
        private Integer externalColIdx;
        /**
         * Counts data rows only; rows before the header are not counted.
         */
        private int dataRowCount;

        ContactAccountListener(String doraUserNameColumn, String externalIdentityColumn) {
            this.doraUserNameColumn = doraUserNameColumn;
            this.externalIdentityColumn = externalIdentityColumn;
        }

        @Override
        public void invoke(Map<Integer, String> rowData, AnalysisContext context) {
            if (doraColIdx == null) {
                scanHeader(rowData);
            } else {
                readDataRow(rowData);
            }
        }

        @Override
        public void doAfterAllAnalysed(AnalysisContext context) {
            // Also fires for an empty sheet, where invoke never runs.
            if (doraColIdx == null) {
                throw new IllegalArgumentException("Specified column headers not found in Excel");
            }
        }

        /**
         * Matching is exact and case-sensitive on trimmed cells, and blank cells never match. If a
         * title appears twice in one row, the later column wins. If both requested titles are the
         * same text, both indices point to the same column.
         */
        private void scanHeader(Map<Integer, String> rowData) {
            for (Map.Entry<Integer, String> entry : rowData.entrySet()) {
                String value = normalizeValue(entry.getValue());
                if (doraUserNameColumn.equals(value)) {
                    doraColIdx = entry.getKey();
                }
                if (externalIdentityColumn.equals(value)) {
                    externalColIdx = entry.getKey();
                }
            }
            // Both headers must be on the same row; otherwise keep scanning following rows
            if (doraColIdx == null || externalColIdx == null) {
                // Clearing a half match keeps doraColIdx null, so the next row is scanned as a
                // header again and not read as data.
                doraColIdx = null;
                externalColIdx = null;
            }
        }

        private void readDataRow(Map<Integer, String> rowData) {
            // The post-increment compares the old count: rows 1 to 50,000 pass (old count 0 to
            // 49,999), and the 50,001st throws and aborts the whole parse.
            if (dataRowCount++ >= MAX_DATA_ROWS) {
                throw new IllegalArgumentException("Excel row count exceeds limit " + MAX_DATA_ROWS);
            }
            // A cell missing from the row map yields null, which is treated the same as a blank
            // cell.
            String doraUserName = normalizeValue(rowData.get(doraColIdx));
            String externalIdentity = normalizeValue(rowData.get(externalColIdx));
            // Only rows blank in both columns are dropped; a row with one value is kept with the
            // other field null.
            if (doraUserName == null && externalIdentity == null) {
                return;
            }
            items.add(ImContactAccountMappingItemDTO.builder()
                    .doraUserName(doraUserName)
                    .externalIdentity(externalIdentity)
                    .build());
        }

        /**
         * Blank and whitespace-only cells become null, so emptiness has one form throughout.
         */
        private String normalizeValue(String value) {
            if (value == null) {
                return null;
            }
            value = value.trim();
            return value.isEmpty() ? null : value;
        }

        /**
         * Returns the listener's own list, not a copy.
         */
        List<ImContactAccountMappingItemDTO> getItems() {
            return items;
        }
    }
}
