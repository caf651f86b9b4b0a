/*
 * Holds a list of subject rankings, each giving a subject's id and name, a numeric score and a
 * text reason; Lombok generates the accessors, constructors and builder.
 */
package com.solberix.plugin.dora.agent.service.dto.dataquery;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.List;

/**
 * 主题排序结果 DTO
 */
@Getter
@Setter
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SubjectRankResultDTO {
    private List<SubjectRanking> rankings;

    @Getter
    @Setter
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class SubjectRanking {
        private String subjectId;
        private String subjectName;
        /**
         * Primitive double, so an unset score reads as 0.0 rather than null.
         */
        private double score;
        private String reason;
    }
}
