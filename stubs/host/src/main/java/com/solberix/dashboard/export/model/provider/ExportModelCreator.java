package com.solberix.dashboard.export.model.provider;

import com.solberix.dashboard.export.model.api.BIExportStrategyContext;
import com.solberix.dashboard.export.model.provider.strategy.ExportModelStrategy;

/**
 * Host stand-in: the BI platform's ExportModelCreator, with only the members the plug-in calls.
 * The provider it hands out is itself: it makes a strategy for the asked export context.
 */
public class ExportModelCreator {
    private static final ExportModelCreator PROVIDER = new ExportModelCreator();

    public static ExportModelCreator getExportModelProvider() {
        return PROVIDER;
    }

    public ExportModelStrategy getExportModelStrategy(BIExportStrategyContext context) {
        return new ExportModelStrategy(context);
    }
}
