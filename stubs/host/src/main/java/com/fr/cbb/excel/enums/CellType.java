package com.fr.cbb.excel.enums;

/**
 * Host stand-in: the BI platform's CellType: the kind of a read cell value.
 */
public enum CellType {
    STRING,
    NUMBER,
    DATE,
    BOOLEAN,
    BLANK
}
