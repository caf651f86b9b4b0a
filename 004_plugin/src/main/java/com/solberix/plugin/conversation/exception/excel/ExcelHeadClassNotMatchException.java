/*
 * Fixed-message exception for an Excel file whose column names do not match.
 */
package com.solberix.plugin.conversation.exception.excel;

public class ExcelHeadClassNotMatchException extends RuntimeException {

    public ExcelHeadClassNotMatchException() {
        super("Excel文件的列名不匹配");
    }
}
