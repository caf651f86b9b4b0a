package com.fr.cbb.excel.model.read;

/**
 * Host stand-in: the BI platform's ExcelMetaData, with only the members the plug-in calls.
 */
public class ExcelMetaData {
}
