/*
 * Creates dashboard-search skills for the DASHBOARD_SEARCH scenario: it supplies fixed template
 * metadata, and on create it turns the config's bound datasource ids into the entry ids of
 * dashboard nodes, which the new DashboardSearchSkill is scoped to. The DataCenterService is taken
 * from ConversationContext once, when the creator is constructed, so that bean must be available
 * then. A lookup that throws is logged and skipped, so one bad id does not stop skill creation.
 */
package com.solberix.plugin.dora.agent.service.skill.dashboardsearch;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.SkillBean;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.bean.enums.NodeType;
import com.solberix.plugin.dora.agent.bean.enums.SkillCategoryType;
import com.solberix.plugin.dora.agent.bean.enums.SkillScenarioType;
import com.solberix.plugin.dora.agent.bean.enums.SkillType;
import com.solberix.plugin.dora.agent.core.skill.Skill;
import com.solberix.plugin.dora.agent.service.datacenter.DataCenterService;
import com.solberix.plugin.dora.agent.service.skill.SkillFactory;
import com.solberix.plugin.dora.i18n.DoraI18nUtils;
import com.fr.log.FineLoggerFactory;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@AutoBind
public class DashboardSearchSkillCreator implements SkillFactory.SkillCreator {
    private final DataCenterService dataCenterService = ConversationContext.getBean(DataCenterService.class);
    @Override
    public SkillScenarioType getScenarioType() {
        return SkillScenarioType.DASHBOARD_SEARCH;
    }

    @Override
    public SkillBean getTemplate() {
        // The name and description are always resolved with Locale.CHINA, whatever the user's
        // locale; the template id is the fixed value "dashboard_search".
        return SkillBean.builder()
                .id("dashboard_search")
                .name(DoraI18nUtils.getText(Locale.CHINA, "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Skill_Name"))
                .description(DoraI18nUtils.getText(Locale.CHINA, "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Skill_Description"))
                .skillType(SkillType.GENERAL)
                .category(SkillScenarioType.DASHBOARD_SEARCH)
                .skillCategory(SkillCategoryType.DATA_QUERY_ANALYSIS)
                .build();
    }

    @Override
    public Skill create(SkillBean config) {
        // A null config still reaches the skill constructor as null, but with an empty scope set.
        return new DashboardSearchSkill(config, loadScopedEntryIds(config));
    }

    /**
     * Returns an insertion-ordered set, so the scope follows the order of datasourceIds and
     * duplicate entry ids collapse into one; null config or no ids gives an immutable empty set.
     */
    private Set<String> loadScopedEntryIds(SkillBean config) {
        if (config == null) {
            return Collections.emptySet();
        }

        List<String> datasourceIds = config.getDatasourceIds();
        if (datasourceIds == null || datasourceIds.isEmpty()) {
            return Collections.emptySet();
        }

        Set<String> scopedEntryIds = new LinkedHashSet<>();
        for (String datasourceId : datasourceIds) {
            try {
                DataCenterNodeBean nodeBean = dataCenterService.getById(datasourceId);
                // Ids that resolve to nothing, or to a node whose type string is not exactly the
                // DASHBOARD enum name, contribute nothing to the scope.
                if (nodeBean == null || !NodeType.DASHBOARD.name().equals(nodeBean.getNodeType())) {
                    continue;
                }
                // Blank entry ids are skipped; a non-blank id is added as stored, without
                // trimming.
                if (nodeBean.getEntryId() == null || nodeBean.getEntryId().trim().isEmpty()) {
                    continue;
                }
                scopedEntryIds.add(nodeBean.getEntryId());
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error(
                        "[DashboardSearchSkillCreator] Failed to load dashboard scope, nodeId={}",
                        datasourceId, e
                );
            }
        }
        return scopedEntryIds;
    }
}
