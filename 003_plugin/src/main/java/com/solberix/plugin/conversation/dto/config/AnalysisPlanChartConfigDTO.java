/*
 * Describes one chart in an analysis plan. AnalysisPlanConfigDTO copies its six fields by position
 * to and from AnalysisPlanChartConfigBean, so the field order matters.
 */
package com.solberix.plugin.conversation.dto.config;

import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class AnalysisPlanChartConfigDTO {
    private String chartType;
    private QuerySentence query;
    private QuerySentence chartDescription;
    private boolean isAutoChart;
    private boolean conclusionEnabled;
    private QuerySentence conclusionContent;
}
