package com.solberix.dashboard.export.model.api;

import com.solberix.dashboard.impl.service.export.ExportType;

/**
 * Host stand-in: the BI platform's BIExportOutputContext, with only the members the plug-in calls.
 */
public class BIExportOutputContext {
    private final ExportType type;
    private final String fileName;
    private final String userId;
    private final String operationId;

    private BIExportOutputContext(Builder builder) {
        this.type = builder.type;
        this.fileName = builder.fileName;
        this.userId = builder.userId;
        this.operationId = builder.operationId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getOperationId() {
        return operationId;
    }

    public static class Builder {
        private ExportType type;
        private String fileName;
        private String userId;
        private String operationId;

        public Builder type(ExportType type) {
            this.type = type;
            return this;
        }

        public Builder fileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder userId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder operationId(String operationId) {
            this.operationId = operationId;
            return this;
        }

        public BIExportOutputContext build() {
            return new BIExportOutputContext(this);
        }
    }
}
