package com.fr.cbb.excel.reader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Host stand-in: the BI platform's ExcelReaderBuilder: builds an {@link ExcelReader} over a stream.
 */
public class ExcelReaderBuilder {
    private InputStream inputStream;
    private boolean ignoreEmptyRow;

    public ExcelReaderBuilder inputSource(InputStream inputStream) {
        this.inputStream = inputStream;
        return this;
    }

    public ExcelReaderBuilder ignoreEmptyRow(boolean ignoreEmptyRow) {
        this.ignoreEmptyRow = ignoreEmptyRow;
        return this;
    }

    /**
     * Opens the workbook from the input source (xls or xlsx).
     */
    public ExcelReader build() throws IOException {
        return new ExcelReader(inputStream, ignoreEmptyRow);
    }
}
