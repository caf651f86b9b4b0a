/*
 * Unchecked exception whose Chinese message hard-codes a 10-row Excel limit rather than taking it
 * as a parameter.
 */
package com.solberix.plugin.conversation.exception.excel;

/**
 * 看板报错
 *
 */
public class MonitorExportDataOverflowException extends RuntimeException {

    public MonitorExportDataOverflowException() {
        super("Excel数据超出10行限制");

    }
}
