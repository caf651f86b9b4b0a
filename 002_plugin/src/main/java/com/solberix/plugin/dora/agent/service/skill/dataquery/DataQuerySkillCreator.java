/*
 * Builds DataQuerySkill instances for the DATA_QUERY scenario and supplies the default template
 * for it. create turns the datasource ids on a SkillBean into DatasourceBeans: it looks each id up
 * in DataCenterService and converts the node with DataQuerySourceResolver. A failed lookup drops
 * that single entry instead of failing the whole skill.
 */
package com.solberix.plugin.dora.agent.service.skill.dataquery;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.DatasourceBean;
import com.solberix.plugin.dora.agent.bean.SkillBean;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.bean.enums.SkillCategoryType;
import com.solberix.plugin.dora.agent.bean.enums.SkillScenarioType;
import com.solberix.plugin.dora.agent.bean.enums.SkillType;
import com.solberix.plugin.dora.agent.core.skill.Skill;
import com.solberix.plugin.dora.agent.service.datacenter.DataCenterService;
import com.solberix.plugin.dora.agent.service.dataquery.DataQuerySourceResolver;
import com.solberix.plugin.dora.agent.service.skill.SkillFactory;
import com.solberix.plugin.dora.i18n.DoraI18nUtils;
import com.fr.log.FineLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * 自定义 Skill 创建器
 *
 * 根据 SkillBean 配置创建和加载数据源，用于构建 DataQuerySkill 实例。
 * 也提供 DATA_QUERY 场景的默认模板。
 * 
 * @see SkillFactory.SkillCreator
 */
@AutoBind
public class DataQuerySkillCreator implements SkillFactory.SkillCreator {
    /**
     * Both services are fetched from ConversationContext when the creator is constructed, so they
     * must be registered before that happens.
     */
    private final DataCenterService dataCenterService = ConversationContext.getBean(DataCenterService.class);
    private final DataQuerySourceResolver sourceResolver = ConversationContext.getBean(DataQuerySourceResolver.class);

    @Override
    public SkillScenarioType getScenarioType() {
        return SkillScenarioType.DATA_QUERY;
    }

    @Override
    public SkillBean getTemplate() {
        // The no-argument template uses Locale.CHINA for its localized name and description.
        return getTemplate(Locale.CHINA);
    }

    @Override
    public SkillBean getTemplate(@NotNull Locale locale) {
        // The template is typed GENERAL, while skills built by create report CUSTOM through
        // DataQuerySkill.getSkillType.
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
        // 直接从 SkillBean 获取 ID 列表
        List<String> datasourceIds = config.getDatasourceIds();
        // The returned list may be shorter than the id list. A null or empty id list gives an
        // empty list, and the skill is still created.
        List<DatasourceBean> datasources = loadDatasources(datasourceIds);
        return new DataQuerySkill(config, datasources);
    }

    /**
     * 根据数据源 UId 列表加载数据源配置
     * <p>
     * 遍历数据源 UId 列表，通过 DataCenterService 获取数据源节点，
     * 再由 DataQuerySourceResolver 转换为数据源配置。
     *
     * @param datasourceIds 数据源 UId 列表
     * @return 数据源配置列表
     */
    private List<DatasourceBean> loadDatasources(List<String> datasourceIds) {
        if (datasourceIds == null || datasourceIds.isEmpty()) {
            return Collections.emptyList();
        }

        List<DatasourceBean> result = new ArrayList<>();
        // Order follows the id list and ids are not de-duplicated. A repeated id adds the same
        // datasource twice if it resolves both times.
        for (String id : datasourceIds) {
            try {
                DataCenterNodeBean nodeBean = dataCenterService.getById(id);
                if (nodeBean == null) {
                    continue;
                }
                // Ids with no node, or whose node the resolver cannot convert, are skipped
                // silently. Any exception is logged with the id, and the loop goes on.
                sourceResolver.toDatasourceBean(nodeBean).ifPresent(result::add);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("[FineSkillFactory] Failed to load datasource: {}", id, e);
            }
        }
        return result;
    }
}
