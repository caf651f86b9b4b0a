package com.fr.cbb.excel.reader;

/**
 * Host stand-in: the BI platform's ExcelReader, with only the members the plug-in calls.
 */
public class ExcelReader {
}
