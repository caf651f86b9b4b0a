/*
 * Unchecked exception whose message embeds the given row limit, so a limit of 500 yields a 500-row
 * message.
 */
package com.solberix.plugin.conversation.exception.excel;

/**
 * Excel数据超出行数限制异常
 *
 */
public class ExcelDataOverflowException extends RuntimeException {


    public ExcelDataOverflowException(int size) {
        super(String.format("Excel数据超出%s行限制", size));
    }
}
