/*
 * Lombok data holder for fetched data, grouping chart descriptors and tabular results with their
 * SQL and message; both nested types are public static for reuse elsewhere.
 */
package com.solberix.plugin.dora.agent.service.dto.dataquery;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * 数据拉取结果。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FetchDataResultDTO {

    private List<ChartDTO> charts;
    private List<TableResultDTO> tables;
    private String sql;
    private List<String> sqlList;
    private String message;
    private String fdaBlockMarkdown;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ChartDTO {
        private String chartId;
        private String widgetType;
        /**
         * Primitive, so it is false when never set, including through the builder.
         */
        private boolean predictable;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TableResultDTO {
        private List<String> headers;
        /**
         * Field id of each header, in header order.
         */
        private List<String> fieldIds;
        private List<List<Object>> rows;
        /**
         * Set independently of rows; nothing here ties it to rows.size().
         */
        private int totalRows;
    }
}
