/*
 * Holds the result of a metric caliber lookup: a status, the query echoed back, a message and a
 * list of matched metric definitions, each with its own dependencies. The two static factories set
 * the status string and message, so callers build results the same way. Error results get an empty
 * match list instead of null.
 */
package com.solberix.plugin.dora.agent.service.dto.dataquery;

import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MetricCaliberResultDTO {
    private String status;
    private String query;
    private String message;
    private List<MetricCaliberDTO> matches;

    /**
     * Status is always "ok" with a fixed message. Matches are stored as passed, so an empty or
     * null list still gives an "ok" result.
     */
    public static MetricCaliberResultDTO success(String query, List<MetricCaliberDTO> matches) {
        return MetricCaliberResultDTO.builder()
                .status("ok")
                .query(query)
                .message("Metric caliber found")
                .matches(matches)
                .build();
    }

    public static MetricCaliberResultDTO error(String query, String message) {
        return MetricCaliberResultDTO.builder()
                .status("error")
                .query(query)
                .message(message)
                .matches(Collections.emptyList())
                .build();
    }

    /**
     * One matched metric: the set it belongs to, its identity and metadata, plus the caliber's
     * formula, aggregation flag, functions used and dependencies.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class MetricCaliberDTO {
        private String metricSetId;
        private String metricSetName;
        private String metricId;
        private String metricName;
        private String fieldKind;
        private String description;
        private List<String> tags;
        private String creatorName;
        private Long createTime;
        private Long editTime;
        private String caliberName;
        private String formula;
        private Boolean aggregate;
        private List<String> functions;
        private List<DependencyDTO> dependencies;
    }

    /**
     * One item a caliber formula depends on, with its own formula and aggregation flag.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class DependencyDTO {
        private String id;
        private String name;
        private String type;
        private String formula;
        private Boolean aggregate;
    }
}
