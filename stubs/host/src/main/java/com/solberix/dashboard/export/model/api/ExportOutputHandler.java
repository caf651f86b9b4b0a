package com.solberix.dashboard.export.model.api;

import com.solberix.dashboard.export.model.cache.ExportCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Host stand-in: the BI platform's ExportOutputHandler, with only the members the plug-in calls.
 * It writes the workbook out as an xlsx file.
 */
public class ExportOutputHandler {
    private final BIWorkBook workBook;

    public ExportOutputHandler(BIWorkBook workBook) {
        this.workBook = workBook;
    }

    /**
     * Writes the workbook to the stream; with an operation id it is also kept for that operation's
     * download (ExportCache), which writes it as a file of the context's (encoded) name.
     */
    public void export(OutputStream outputStream, BIExportOutputContext context) throws IOException {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        workBook.getWorkbook().write(file);
        if (context.getOperationId() != null) {
            ExportCache.putExportCache(context.getOperationId(), response -> {
                response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''" + context.getFileName() + ".xlsx");
                file.writeTo(response.getOutputStream());
            });
        }
        file.writeTo(outputStream);
        outputStream.flush();
    }
}
