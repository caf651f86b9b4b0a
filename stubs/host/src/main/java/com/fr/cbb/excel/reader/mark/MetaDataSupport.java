package com.fr.cbb.excel.reader.mark;

import com.fr.cbb.excel.model.read.ExcelMetaData;

/**
 * Host stand-in: the BI platform's MetaDataSupport: a reader that can report the workbook metadata.
 */
public interface MetaDataSupport {
    ExcelMetaData getMetaData();
}
