/*
 * Recursive tree node for metric decomposition: each node names a metric by name and id, holds its
 * DecompositionResult and extra info, and may hold child nodes plus a list of AttributionOperator
 * values.
 */
package com.solberix.plugin.conversation.dto.attribution.decomposition;

import com.solberix.plugin.conversation.bean.attribution.expression.AttributionOperator;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class AttributionDecompositionNodeDTO {
    private String metricName;
    private String metricId;
    private DecompositionResult decompositionResult;
    private List<AttributionDecompositionNodeDTO> children;
    private List<AttributionOperator> operators;
    /**
     * A stored flag that is not computed from the children list.
     */
    private boolean hasChildren;
    private MetricExtraInfo metricExtraInfo;

    @Data
    public static class MetricExtraInfo {
        private String description;
        private String semanticType;
    }
}
