/*
 * Holds the result of splitting one query under a subject into per-model parts, each entry pairing
 * a model's id and name with its resolved sub-query or an error message; Lombok generates the
 * accessors, constructors and builder.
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
 * Cut/拆分结果 DTO
 */
@Getter
@Setter
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class QueryCutResultDTO {
    private String subjectId;
    private String query;
    /**
     * The outcome for each model is kept in its own entry of this list.
     */
    private List<ModelCutResultDTO> modelResults;

    @Getter
    @Setter
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class ModelCutResultDTO {
        private String modelId;
        private String modelName;
        private QueryResolveResultDTO.ResolvedQueryDTO resolvedQuery; // 拆分后的子查询
        private String errorMessage;
    }
}
