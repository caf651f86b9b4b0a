/*
 * Converts an analysis plan between its transfer form and its bean form in both directions. toBean
 * copies id, title, field and triggers, rebuilds each chart config as a bean and splits the
 * conclusion into title and content; fromBean reverses these steps, wrapping the two conclusion
 * values back into a ConclusionDTO.
 */
package com.solberix.plugin.conversation.dto.config;

import com.solberix.plugin.conversation.bean.config.analysis.AnalysisPlanChartConfigBean;
import com.solberix.plugin.conversation.bean.config.analysis.AnalysisPlanConfigBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
import com.solberix.plugin.conversation.dto.common.ConclusionDTO;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.stream.Collectors;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class AnalysisPlanConfigDTO {
    private String id;
    private String title;
    private TableFieldInfo field;
    private List<QuerySentence> triggers;
    private List<AnalysisPlanChartConfigDTO> chartConfigs;
    private ConclusionDTO conclusion;

    /**
     * chartConfigs and conclusion must be non-null, or streaming the list or reading the
     * conclusion title throws NullPointerException; an empty chart list yields an empty bean list.
     */
    public AnalysisPlanConfigBean toBean() {
        AnalysisPlanConfigBean analysisPlanConfigBean = new AnalysisPlanConfigBean();
        analysisPlanConfigBean.setConfigId(id);
        analysisPlanConfigBean.setTitle(title);
        analysisPlanConfigBean.setField(field);
        // Each chart DTO becomes a bean through a positional constructor taking type, query,
        // description, auto flag, conclusion flag and conclusion content in that order.
        List<AnalysisPlanChartConfigBean> charConfigs = chartConfigs.stream()
                .map(chartConfig -> new AnalysisPlanChartConfigBean(
                        chartConfig.getChartType(),
                        chartConfig.getQuery(),
                        chartConfig.getChartDescription(),
                        chartConfig.isAutoChart(),
                        chartConfig.isConclusionEnabled(),
                        chartConfig.getConclusionContent()
                )).collect(Collectors.toList());

        analysisPlanConfigBean.setTriggers(triggers);
        analysisPlanConfigBean.setChartConfigs(charConfigs);

        // The nested conclusion object is flattened into two separate bean properties.
        analysisPlanConfigBean.setConclusionTitle(conclusion.getTitle());
        analysisPlanConfigBean.setConclusionContent(conclusion.getContent());
        return analysisPlanConfigBean;
    }

    /**
     * The bean and its chart list must be non-null; the stored conclusion title and content go to
     * the ConclusionDTO constructor unchanged.
     */
    public static AnalysisPlanConfigDTO fromBean(AnalysisPlanConfigBean analysisPlanConfigBean) {
        AnalysisPlanConfigDTO analysisPlanConfigDTO = new AnalysisPlanConfigDTO();
        analysisPlanConfigDTO.setId(analysisPlanConfigBean.getConfigId());
        analysisPlanConfigDTO.setTitle(analysisPlanConfigBean.getTitle());
        analysisPlanConfigDTO.setField(analysisPlanConfigBean.getField());

        List<AnalysisPlanChartConfigDTO> chartConfigs = analysisPlanConfigBean.getChartConfigs()
                .stream()
                .map(charConfig -> new AnalysisPlanChartConfigDTO(
                        charConfig.getChartType(),
                        charConfig.getQuery(),
                        charConfig.getChartDescription(),
                        charConfig.isAutoChart(),
                        charConfig.isConclusionEnabled(),
                        charConfig.getConclusionContent()
                )).collect(Collectors.toList());

        analysisPlanConfigDTO.setTriggers(analysisPlanConfigBean.getTriggers());
        analysisPlanConfigDTO.setChartConfigs(chartConfigs);

        // A conclusion object is built every time, even when both values are absent, so toBean's
        // conclusion read cannot hit null on a DTO made here.
        ConclusionDTO conclusionDTO = new ConclusionDTO(
                analysisPlanConfigBean.getConclusionTitle(),
                analysisPlanConfigBean.getConclusionContent()
        );
        analysisPlanConfigDTO.setConclusion(conclusionDTO);
        return analysisPlanConfigDTO;
    }
}
