/*
 * Holds one chart's settings inside an analysis plan: chart type, query and description sentences,
 * an auto-chart flag, and a conclusion that may be null even when enabled.
 */
package com.solberix.plugin.conversation.bean.config.analysis;

import com.solberix.plugin.ai.base.model.sentence.QuerySentence;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.jetbrains.annotations.Nullable;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class AnalysisPlanChartConfigBean {
    private String chartType;
    private QuerySentence query;
    private QuerySentence chartDescription;
    private boolean isAutoChart;
    private boolean conclusionEnabled;
    @Nullable
    private QuerySentence conclusionContent;
}
