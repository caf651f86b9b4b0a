/*
 * Fixed-message exception for Excel data over the 10000-row limit named in its message.
 */
package com.solberix.plugin.conversation.exception.excel;

public class ExcelDataOverflowException extends RuntimeException {

    public ExcelDataOverflowException() {
        super("Excel数据超出10000行限制");
    }
}
