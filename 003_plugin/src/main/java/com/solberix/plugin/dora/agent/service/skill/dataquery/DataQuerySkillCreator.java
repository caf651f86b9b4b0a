/*
 * Supplies the DATA_QUERY scenario to SkillFactory: a default template and the construction of
 * DataQuerySkill instances. create reads the datasource ids from a SkillBean and resolves each one
 * through DataCenterService. It keeps only nodes whose type is SUBJECT and turns each into a
 * DatasourceBean carrying an AnalysisSubjectConfig. Ids that throw while loading are logged and
 * dropped, so a skill can hold fewer datasources than were configured.
 */
package com.solberix.plugin.dora.agent.service.skill.dataquery;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.DatasourceBean;
import com.solberix.plugin.dora.agent.bean.SkillBean;
import com.solberix.plugin.dora.agent.bean.config.AnalysisSubjectConfig;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.bean.enums.SkillCategoryType;
import com.solberix.plugin.dora.agent.bean.enums.SkillScenarioType;
import com.solberix.plugin.dora.agent.bean.enums.SkillType;
import com.solberix.plugin.dora.agent.core.skill.Skill;
import com.solberix.plugin.dora.agent.service.datacenter.DataCenterService;
import com.solberix.plugin.dora.agent.service.skill.SkillFactory;
import com.solberix.plugin.dora.i18n.DoraI18nUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * 数据查询 Skill 创建器
 */
@AutoBind
public class DataQuerySkillCreator implements SkillFactory.SkillCreator {

    /**
     * The service is looked up from ConversationContext once per creator instance, when the
     * instance is constructed.
     */
    private final DataCenterService dataCenterService = ConversationContext.getBean(DataCenterService.class);


    @Override
    public SkillScenarioType getScenarioType() {
        return SkillScenarioType.DATA_QUERY;
    }

    @Override
    public SkillBean getTemplate() {
        // Without a locale the template uses the Locale.CHINA texts.
        return getTemplate(Locale.CHINA);
    }

    @Override
    public SkillBean getTemplate(@NotNull Locale locale) {
        // The template has the fixed id "data_query" and the GENERAL type.
        return SkillBean.builder()
                .id("data_query")
                .name(DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Skill_Name"))
                .description(DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Skill_Description"))
                .skillType(SkillType.GENERAL)
                .category(SkillScenarioType.DATA_QUERY)
                .skillCategory(SkillCategoryType.DATA_QUERY_ANALYSIS)
                .build();
    }

    @Override
    public Skill create(SkillBean config) {
        List<String> datasourceIds = config.getDatasourceIds();
        List<DatasourceBean> datasources = loadDatasources(datasourceIds);

        return new DataQuerySkill(config, datasources);
    }

    private List<DatasourceBean> loadDatasources(List<String> datasourceIds) {
        // A null or empty id list gives an empty list, and DataQuerySkill stores it as is.
        if (datasourceIds == null || datasourceIds.isEmpty()) {
            return Collections.emptyList();
        }

        List<DatasourceBean> result = new ArrayList<>();
        for (String id : datasourceIds) {
            try {
                DataCenterNodeBean nodeBean =  dataCenterService.getById(id);
                // Ids with no node, or with a node of another type, are skipped without logging;
                // ids [a, b, c] where b's node type is not SUBJECT yield two datasources.
                if (nodeBean != null && StringUtils.equals("SUBJECT", nodeBean.getNodeType())) {
                    // The subject id is the node's sourceId, not the node id that was looked up.
                    AnalysisSubjectConfig subjectConfig = AnalysisSubjectConfig.builder()
                            .subjectId(nodeBean.getSourceId())
                            .subjectName(nodeBean.getNodeName())
                            .build();

                    DatasourceBean datasourceBean = DatasourceBean.builder()
                            .name(nodeBean.getNodeName())
                            .config(subjectConfig)
                            .createdBy(nodeBean.getCreatorId())
                            .build();

                    result.add(datasourceBean);
                }
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("[FineSkillFactory] Failed to load datasource: {}", id, e);
            }
        }
        return result;
    }

}
