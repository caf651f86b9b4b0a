/*
 * Describes one chart of an analysis plan. AnalysisPlanConfigDTO calls the all-args constructor
 * positionally, so reordering these fields could silently swap same-typed arguments.
 */
package com.solberix.plugin.conversation.dto.config;

import com.solberix.plugin.conversation.model.sentence.QuerySentence;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class AnalysisPlanChartConfigDTO {

    private String chartType;
    private QuerySentence query;
    private QuerySentence chartDescription;
    private boolean isAutoChart;
    private boolean conclusionEnabled;
    private QuerySentence conclusionContent;
}
