/*
 * Turns an analysis plan bean into storage entities. It builds one plan entity, keyed by configId
 * and the selected field's id, and one chart entity per chart config. Sentence-valued parts go
 * through ConversationMapper.write. Both results come back together in the nested holder.
 */
package com.solberix.plugin.conversation.bean.config.analysis;

import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.entity.config.analysis.AnalysisPlanChartConfigEntity;
import com.solberix.plugin.conversation.entity.config.analysis.AnalysisPlanConfigEntity;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.util.ConversationMapper;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
public class AnalysisPlanConfigBean {
    private String configId;
    private String title;
    private TableFieldInfo field;
    private List<QuerySentence> triggers;
    private List<AnalysisPlanChartConfigBean> chartConfigs;
    private String conclusionTitle;
    private QuerySentence conclusionContent;

    /**
     * Converts this bean into its config entity plus one chart config entity per chart,
     * each carrying its position in the chart list.
     */
    public AnalysisConfigEntityCollection toEntities() {
        List<AnalysisPlanChartConfigEntity> entities = new ArrayList<>();
        // field must be non-null here, because field.getId() is called without a check.
        AnalysisPlanConfigEntity analysisPlanConfigEntity = new AnalysisPlanConfigEntity(
                configId,
                field.getId(),
                title,
                ConversationMapper.write(triggers),
                conclusionTitle,
                ConversationMapper.write(conclusionContent)

        );
        // chartConfigs must be non-null; an empty list still yields the plan entity with an empty
        // chart list.
        for (int i = 0; i < chartConfigs.size(); i++) {
            AnalysisPlanChartConfigBean chartConfig = chartConfigs.get(i);
            // Every chart entity repeats the parent configId to tie it to the plan. The loop index
            // records its order, so the third chart gets position 2. A null conclusion is passed
            // to write unchanged.
            AnalysisPlanChartConfigEntity analysisPlanChartConfigEntity = new AnalysisPlanChartConfigEntity(
                    configId,
                    ConversationMapper.write(chartConfig.getQuery()),
                    ConversationMapper.write(chartConfig.getChartDescription()),
                    chartConfig.getChartType(),
                    chartConfig.isAutoChart(),
                    i, chartConfig.isConclusionEnabled(),
                    ConversationMapper.write(chartConfig.getConclusionContent())
            );
            entities.add(analysisPlanChartConfigEntity);
        }
        AnalysisConfigEntityCollection analysisConfigEntityCollection = new AnalysisConfigEntityCollection();
        analysisConfigEntityCollection.setConfigEntity(analysisPlanConfigEntity);
        analysisConfigEntityCollection.setChartConfigEntities(entities);
        return analysisConfigEntityCollection;
    }

    /**
     * Pairs the plan entity with its chart entities so a caller gets both from one toEntities
     * call.
     */
    @Data
    public static class AnalysisConfigEntityCollection{
        private List<AnalysisPlanChartConfigEntity> chartConfigEntities;
        private AnalysisPlanConfigEntity configEntity;
    }
}
