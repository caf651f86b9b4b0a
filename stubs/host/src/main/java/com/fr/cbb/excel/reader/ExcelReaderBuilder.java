package com.fr.cbb.excel.reader;

/**
 * Host stand-in: the BI platform's ExcelReaderBuilder, with only the members the plug-in calls.
 */
public class ExcelReaderBuilder {
}
