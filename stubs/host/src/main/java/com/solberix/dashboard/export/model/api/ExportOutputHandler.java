package com.solberix.dashboard.export.model.api;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Host stand-in: the BI platform's ExportOutputHandler, with only the members the plug-in calls.
 * The host's spreadsheet writer is not rebuilt: the stand-in workbook holds no content, so the
 * handler writes nothing and flushes the stream.
 */
public class ExportOutputHandler {
    private final BIWorkBook workBook;

    public ExportOutputHandler(BIWorkBook workBook) {
        this.workBook = workBook;
    }

    public void export(OutputStream outputStream, BIExportOutputContext context) throws IOException {
        outputStream.flush();
    }
}
