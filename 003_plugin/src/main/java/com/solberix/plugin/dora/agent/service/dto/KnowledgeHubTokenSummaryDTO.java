/*
 * Holds a total token count alongside rule and file counts, all nullable Long values, with Lombok
 * accessors and builder.
 */
package com.solberix.plugin.dora.agent.service.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class KnowledgeHubTokenSummaryDTO {
    private Long totalTokenCount;
    private Long ruleTokenCount;
    private Long fileTokenCount;
}
