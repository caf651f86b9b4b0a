package com.fr.cbb.excel.model.read;

/**
 * Host stand-in: the BI platform's ExcelRow, with only the members the plug-in calls.
 */
public class ExcelRow {
}
