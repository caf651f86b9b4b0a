/*
 * Unchecked exception with a fixed message saying an Excel sheet name contains special characters.
 */
package com.solberix.plugin.conversation.exception.excel;

/**
 * Excel非法字符异常
 *
 */
public class ExcelIllegalCharException extends RuntimeException {

    public ExcelIllegalCharException() {
        super("Excel sheet name contains special characters.");
    }
}
