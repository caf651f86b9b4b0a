/*
 * Converts an analysis plan configuration between this transfer form and AnalysisPlanConfigBean.
 * toBean maps id to configId and copies the title, field and triggers. It rebuilds each chart
 * entry as a bean and splits the nested conclusion into a separate title and content. fromBean
 * does the reverse and wraps the bean's conclusion title and content in a new ConclusionDTO. Both
 * directions build a new chart list that keeps the original order.
 */
package com.solberix.plugin.conversation.dto.config;

import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.bean.config.analysis.AnalysisPlanChartConfigBean;
import com.solberix.plugin.conversation.bean.config.analysis.AnalysisPlanConfigBean;
import com.solberix.plugin.conversation.dto.common.ConclusionDTO;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.stream.Collectors;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class AnalysisPlanConfigDTO {
    private String id;
    private String title;

    private TableFieldInfo field;

    private List<QuerySentence> triggers;

    private List<AnalysisPlanChartConfigDTO> chartConfigs;

    private ConclusionDTO conclusion;

    /**
     * Needs chartConfigs and conclusion to be non-null, because the stream call and
     * conclusion.getTitle() dereference them.
     */
    public AnalysisPlanConfigBean toBean() {
        AnalysisPlanConfigBean analysisPlanConfigBean = new AnalysisPlanConfigBean();
        analysisPlanConfigBean.setConfigId(id);
        analysisPlanConfigBean.setTitle(title);
        analysisPlanConfigBean.setField(field);
        // Collectors.toList keeps encounter order, so two chart DTOs become two beans in the same
        // order. The constructor arguments follow the bean's parameter order.
        List<AnalysisPlanChartConfigBean> charConfigs = chartConfigs.stream().map(chartConfig -> new AnalysisPlanChartConfigBean(
                chartConfig.getChartType(),
                chartConfig.getQuery(),
                chartConfig.getChartDescription(),
                chartConfig.isAutoChart(),
                chartConfig.isConclusionEnabled(),
                chartConfig.getConclusionContent())).collect(Collectors.toList());
        analysisPlanConfigBean.setTriggers(triggers);
        analysisPlanConfigBean.setChartConfigs(charConfigs);
        // The bean has no conclusion object, so the DTO's title and content are stored as two
        // separate bean fields.
        analysisPlanConfigBean.setConclusionTitle(conclusion.getTitle());
        analysisPlanConfigBean.setConclusionContent(conclusion.getContent());
        return analysisPlanConfigBean;
    }

    /**
     * Unlike the QuotedInfoDTO converters, this does not check for null input, so the bean and its
     * chart list must be present.
     */
    public static AnalysisPlanConfigDTO fromBean(AnalysisPlanConfigBean analysisPlanConfigBean) {
        AnalysisPlanConfigDTO analysisPlanConfigDTO = new AnalysisPlanConfigDTO();
        analysisPlanConfigDTO.setId(analysisPlanConfigBean.getConfigId());
        analysisPlanConfigDTO.setTitle(analysisPlanConfigBean.getTitle());
        analysisPlanConfigDTO.setField(analysisPlanConfigBean.getField());
        List<AnalysisPlanChartConfigDTO> chartConfigs = analysisPlanConfigBean.getChartConfigs().stream().map(charConfig -> new AnalysisPlanChartConfigDTO(
                charConfig.getChartType(),
                charConfig.getQuery(),
                charConfig.getChartDescription(),
                charConfig.isAutoChart(),
                charConfig.isConclusionEnabled(),
                charConfig.getConclusionContent())).collect(Collectors.toList());

        analysisPlanConfigDTO.setTriggers(analysisPlanConfigBean.getTriggers());
        analysisPlanConfigDTO.setChartConfigs(chartConfigs);
        // A ConclusionDTO is always created, even when its title and content are null. Calling
        // toBean on the result therefore never fails at conclusion.getTitle().
        ConclusionDTO conclusionDTO = new ConclusionDTO(analysisPlanConfigBean.getConclusionTitle(), analysisPlanConfigBean.getConclusionContent());
        analysisPlanConfigDTO.setConclusion(conclusionDTO);
        return analysisPlanConfigDTO;
    }


}
