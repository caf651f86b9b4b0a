/*
 * Holds a benchmark question-answer result and builds one from a chat result. Conclusion, query
 * analysis and attribution are passed across as they are, while each resolved chart is converted
 * through the chart factory.
 */
package com.solberix.plugin.conversation.dto.benchmark.v2;

import com.solberix.plugin.conversation.dto.attribution.AttributionResult;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.common.ConclusionDTO;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * ai基准问答结果
 */
@Data
public class AIBenchmarkResultDTO {
    /**
     * Defaults to an empty list, so a result built from a source whose charts are null still
     * exposes an empty list, not null.
     */
    private List<AIBenchmarkResolvedChartDTO> resolvedCharts = new ArrayList<>();
    private ConclusionDTO conclusion;
    private String queryAnalysis;

    private AttributionResult attributionResult;


    public static AIBenchmarkResultDTO fromAIChatResultDTO(AIChatResultDTO source) {
        if (source == null) {
            return null;
        }

        AIBenchmarkResultDTO result = new AIBenchmarkResultDTO();
        result.setConclusion(source.getConclusion());
        result.setQueryAnalysis(source.getQueryAnalysis());
        result.setAttributionResult(source.getAttributionResult());

        // Order and count are kept: three source charts give three converted charts, and a null
        // entry stays a null entry because the chart factory returns null for it.
        if (source.getResolvedCharts() != null) {
            result.setResolvedCharts(
                    source.getResolvedCharts().stream()
                            .map(AIBenchmarkResolvedChartDTO::fromAIResolvedChartDTO)
                            .collect(Collectors.toList())
            );
        }

        return result;
    }

}
