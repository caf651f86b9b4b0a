/*
 * Unchecked exception with a fixed message for a sheet name that is empty or longer than 31
 * characters.
 */
package com.solberix.plugin.conversation.exception.excel;

/**
 * Excel sheet名称超出长度异常
 *
 */

public class ExcelSheetNameLengthException extends RuntimeException {

    public ExcelSheetNameLengthException() {
        super("Excel sheet name length exceeds the limit of 31 characters or is empty.");
    }
}
