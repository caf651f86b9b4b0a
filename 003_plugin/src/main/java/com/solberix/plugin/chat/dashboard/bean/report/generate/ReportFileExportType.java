/*
 * Enumerates the file formats a generated report can be exported as.
 */
package com.solberix.plugin.chat.dashboard.bean.report.generate;

/**
 * @Description 报告文件导出类型
 */
public enum ReportFileExportType {
    /**
     * Excel is the only export type defined here.
     */
    EXCEL,
}
