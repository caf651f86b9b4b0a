package com.solberix.dashboard.export.model.provider.strategy;

import com.solberix.dashboard.export.model.api.BIExportStrategyContext;
import com.solberix.dashboard.export.model.api.BIWorkBook;
import com.solberix.dashboard.export.model.api.ExportOutputHandler;

import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Host stand-in: the BI platform's ExportModelStrategy, with only the members the plug-in calls.
 * It makes an empty workbook and a handler that writes a workbook out.
 */
public class ExportModelStrategy {
    private final BIExportStrategyContext context;

    public ExportModelStrategy(BIExportStrategyContext context) {
        this.context = context;
    }

    public Supplier<BIWorkBook> exportWordbook() {
        return BIWorkBook::new;
    }

    public Function<BIWorkBook, ExportOutputHandler> exportStreamHandler() {
        return ExportOutputHandler::new;
    }
}
