/*
 * Checks that a table name can serve as an Excel sheet name, raising either a length error or an
 * illegal-character error.
 */
package com.solberix.plugin.conversation.util.excel;

import com.solberix.plugin.conversation.exception.excel.ExcelIllegalCharException;
import com.solberix.plugin.conversation.exception.excel.ExcelSheetNameLengthException;
import com.fr.third.org.apache.commons.lang3.StringUtils;
import com.fr.third.v2.org.apache.poi.ss.util.WorkbookUtil;

public class ExcelUtils {

    private static final int EXCEL_SHEET_NAME_LENGTH = 31;

    public static void validateTableName(String tableName) {
        // Null, empty and over-31-character names fail here first, so any failure from POI's check
        // below is reported as an illegal-character error.
        if (StringUtils.isEmpty(tableName) || tableName.length() > EXCEL_SHEET_NAME_LENGTH) {
            throw new ExcelSheetNameLengthException();
        }

        try {
            WorkbookUtil.validateSheetName(tableName);
        } catch (IllegalArgumentException e) {
            throw new ExcelIllegalCharException();
        }
    }
}
