package com.fr.cbb.excel.model.read;

/**
 * Host stand-in: the BI platform's ExcelCell, with only the members the plug-in calls.
 */
public class ExcelCell {
}
