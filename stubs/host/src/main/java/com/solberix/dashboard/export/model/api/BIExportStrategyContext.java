package com.solberix.dashboard.export.model.api;

/**
 * Host stand-in: the BI platform's BIExportStrategyContext, with only the members the plug-in calls.
 */
public class BIExportStrategyContext {
    private final int type;
    private final int fileType;

    private BIExportStrategyContext(Builder builder) {
        this.type = builder.type;
        this.fileType = builder.fileType;
    }

    public static class Builder {
        private int type;
        private int fileType;

        public Builder type(int type) {
            this.type = type;
            return this;
        }

        public Builder fileType(int fileType) {
            this.fileType = fileType;
            return this;
        }

        public BIExportStrategyContext build() {
            return new BIExportStrategyContext(this);
        }
    }
}
