package com.fr.cbb.excel.enums;

/**
 * Host stand-in: the BI platform's CellType, with only the members the plug-in calls.
 */
public class CellType {
}
