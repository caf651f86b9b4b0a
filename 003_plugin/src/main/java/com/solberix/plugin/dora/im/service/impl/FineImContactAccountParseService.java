/*
 * Reads an uploaded Excel workbook into a list of pairs, each pairing a Dora user name with an
 * external IM identity. parseAccounts checks the file and the two requested header names, then
 * parseExcel opens the workbook and uses only its first sheet. findHeaderPosition locates the
 * first row holding both headers, and readMappings collects every later row under those two
 * columns. The channel type is converted through ImChannelType but is used only in log lines and
 * does not change how rows are read. Problems reach the caller as IllegalArgumentException, and
 * unexpected parsing errors are logged and wrapped into one.
 */
package com.solberix.plugin.dora.im.service.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.dora.im.service.ImContactAccountParseService;
import com.solberix.plugin.dora.im.service.adapter.ImChannelType;
import com.solberix.plugin.dora.im.service.dto.ImContactAccountMappingItemDTO;
import com.solberix.plugin.dora.im.service.dto.ImContactAccountParseResultDTO;
import com.fr.log.FineLoggerFactory;
import com.fr.third.springframework.web.multipart.MultipartFile;
import com.fr.third.v2.org.apache.poi.ss.usermodel.Cell;
import com.fr.third.v2.org.apache.poi.ss.usermodel.DataFormatter;
import com.fr.third.v2.org.apache.poi.ss.usermodel.Row;
import com.fr.third.v2.org.apache.poi.ss.usermodel.Sheet;
import com.fr.third.v2.org.apache.poi.ss.usermodel.Workbook;
import com.fr.third.v2.org.apache.poi.ss.usermodel.WorkbookFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@AutoBind
public class FineImContactAccountParseService implements ImContactAccountParseService {

    /**
     * Formats a cell as it would display, e.g. a numeric cell holding 12345 in General format
     * gives "12345" rather than "12345.0".
     */
    private static final DataFormatter DATA_FORMATTER = new DataFormatter();

    @Override
    public ImContactAccountParseResultDTO parseAccounts(String channelType,
                                                        String doraUserNameColumn,
                                                        String externalIdentityColumn,
                                                        MultipartFile file) {
        // An absent or zero-length upload is rejected before the channel type or column names are
        // checked.
        if (file == null || file.isEmpty()) {
            throw new IllegalArgumentException("Excel文件不能为空");
        }

        ImChannelType resolvedChannelType = ImChannelType.fromValue(channelType);
        String resolvedDoraUserNameColumn = requireText(doraUserNameColumn, "doraUserNameColumn can not be blank");
        String resolvedExternalIdentityColumn = requireText(externalIdentityColumn, "externalIdentityColumn can not be blank");

        FineLoggerFactory.getLogger().info(
                "Parsing contact accounts, channelType={}, fileName={}",
                resolvedChannelType.name(),
                file.getOriginalFilename()
        );

        List<ImContactAccountMappingItemDTO> items = parseExcel(file, resolvedDoraUserNameColumn, resolvedExternalIdentityColumn);

        FineLoggerFactory.getLogger().info(
                "Parsed contact accounts successfully, channelType={}, count={}",
                resolvedChannelType.name(),
                items.size()
        );

        return ImContactAccountParseResultDTO.builder()
                .items(items)
                .build();
    }

    private List<ImContactAccountMappingItemDTO> parseExcel(MultipartFile file,
                                                            String doraUserNameColumn,
                                                            String externalIdentityColumn) {
        // WorkbookFactory picks the workbook format from the stream content, and
        // try-with-resources closes both the workbook and the stream on every exit path.
        try (InputStream inputStream = file.getInputStream(); Workbook workbook = WorkbookFactory.create(inputStream)) {
            // Only the first sheet is read; a workbook with no sheets is reported as empty.
            Sheet sheet = workbook.getNumberOfSheets() > 0 ? workbook.getSheetAt(0) : null;
            if (sheet == null) {
                throw new IllegalArgumentException("Excel为空");
            }
            HeaderPosition headerPosition = findHeaderPosition(sheet, doraUserNameColumn, externalIdentityColumn);
            // Data rows start directly below the header row, so any rows above the header are
            // ignored.
            return readMappings(sheet, headerPosition.headerRowIndex + 1, headerPosition.doraUserNameColumnIndex, headerPosition.externalIdentityColumnIndex);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "Failed to parse contact accounts, fileName={}",
                    file.getOriginalFilename(),
                    e
            );
            throw new IllegalArgumentException("Excel解析失败", e);
        }
    }

    /**
     * The header row is the first row that contains both requested column names.
     */
    private HeaderPosition findHeaderPosition(Sheet sheet, String doraUserNameColumn, String externalIdentityColumn) {
        // getLastRowNum is the zero-based index of the last row, hence the inclusive bound; rows
        // that were never created come back null and are skipped.
        for (int rowIndex = 0; rowIndex <= sheet.getLastRowNum(); rowIndex++) {
            Row row = sheet.getRow(rowIndex);
            if (row == null) {
                continue;
            }
            HeaderPosition headerPosition = resolveHeaderPosition(rowIndex, row, doraUserNameColumn, externalIdentityColumn);
            if (headerPosition != null) {
                return headerPosition;
            }
        }
        throw new IllegalArgumentException("Excel缺少指定的用户映射列表头");
    }

    private HeaderPosition resolveHeaderPosition(int rowIndex,
                                                 Row headerRow,
                                                 String doraUserNameColumn,
                                                 String externalIdentityColumn) {
        int doraUserNameColumnIndex = -1;
        int externalIdentityColumnIndex = -1;
        // getLastCellNum is one past the last cell index, and it is negative for a row without
        // cells, so such rows are not scanned. Header matching is exact and case-sensitive after
        // trimming; if a name appears twice, the later column wins. For example, with headers
        // ["name", "id"] and columns "name" and "id", the indexes are 0 and 1.
        for (int columnIndex = 0; columnIndex < headerRow.getLastCellNum(); columnIndex++) {
            String header = normalizeCell(headerRow.getCell(columnIndex));
            if (doraUserNameColumn.equals(header)) {
                doraUserNameColumnIndex = columnIndex;
            }
            if (externalIdentityColumn.equals(header)) {
                externalIdentityColumnIndex = columnIndex;
            }
        }
        if (doraUserNameColumnIndex >= 0 && externalIdentityColumnIndex >= 0) {
            return new HeaderPosition(rowIndex, doraUserNameColumnIndex, externalIdentityColumnIndex);
        }
        return null;
    }

    private List<ImContactAccountMappingItemDTO> readMappings(Sheet sheet,
                                                              int startRowIndex,
                                                              int doraUserNameColumnIndex,
                                                              int externalIdentityColumnIndex) {
        List<ImContactAccountMappingItemDTO> items = new ArrayList<>();
        for (int rowIndex = startRowIndex; rowIndex <= sheet.getLastRowNum(); rowIndex++) {
            Row row = sheet.getRow(rowIndex);
            // A missing row or cell reads as null. Rows where both values are null are skipped,
            // while a row with only one value is still kept; e.g. "alice" with an empty identity
            // yields an item with a null external identity.
            String doraUserName = normalizeCell(row == null ? null : row.getCell(doraUserNameColumnIndex));
            String externalIdentity = normalizeCell(row == null ? null : row.getCell(externalIdentityColumnIndex));
            if (doraUserName == null && externalIdentity == null) {
                continue;
            }
            items.add(ImContactAccountMappingItemDTO.builder()
                    .doraUserName(doraUserName)
                    .externalIdentity(externalIdentity)
                    .build());
        }
        return items;
    }

    private String normalizeCell(Cell cell) {
        if (cell == null) {
            return null;
        }
        // Without a FormulaEvaluator, POI returns the formula text for formula cells rather than a
        // computed result.
        String value = DATA_FORMATTER.formatCellValue(cell);
        if (value == null) {
            return null;
        }
        String normalized = value.trim();
        // Whitespace-only cells become null, which lets readMappings treat them as empty.
        return normalized.isEmpty() ? null : normalized;
    }

    /**
     * Returns the trimmed value, so a column name such as " Account " matches a header cell
     * reading "Account".
     */
    private String requireText(String value, String message) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(message);
        }
        return value.trim();
    }

    /**
     * Zero-based row and column indexes of the located header, used to tell readMappings which
     * columns to read and where data begins.
     */
    private static class HeaderPosition {

        private final int headerRowIndex;
        private final int doraUserNameColumnIndex;
        private final int externalIdentityColumnIndex;

        private HeaderPosition(int headerRowIndex, int doraUserNameColumnIndex, int externalIdentityColumnIndex) {
            this.headerRowIndex = headerRowIndex;
            this.doraUserNameColumnIndex = doraUserNameColumnIndex;
            this.externalIdentityColumnIndex = externalIdentityColumnIndex;
        }

    }

}
