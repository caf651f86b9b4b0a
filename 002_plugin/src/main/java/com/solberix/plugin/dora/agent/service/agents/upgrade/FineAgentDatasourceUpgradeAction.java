/*
 * Fills in an agent's datasource id list from the skills attached to it, for agents that have
 * none. action first collects the source ids of all data center nodes. For each agent it then
 * loads the skill ids, looks up each skill and, by scenario, adds report dashboard ids that match
 * a node source id or the ids listed on data query skills. The merged set is written back as a
 * JSON list and saved only when it differs from what the agent had. Failures are logged per agent
 * and for the whole run and are never thrown.
 */
package com.solberix.plugin.dora.agent.service.agents.upgrade;

import com.fasterxml.jackson.core.type.TypeReference;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.entity.agent.AgentEntity;
import com.solberix.plugin.conversation.entity.agent.AgentSkillEntity;
import com.solberix.plugin.conversation.repository.AgentRepo;
import com.solberix.plugin.conversation.repository.AgentSkillRepo;
import com.solberix.plugin.conversation.upgrade.ConversationUpgradeAction;
import com.solberix.plugin.conversation.upgrade.version.ConversationVersion;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.plugin.dora.agent.bean.SkillBean;
import com.solberix.plugin.dora.agent.bean.config.impl.ReportSkillCustomConfig;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.bean.enums.SkillScenarioType;
import com.solberix.plugin.dora.agent.repository.DataCenterNodeRepo;
import com.solberix.plugin.dora.agent.repository.SkillRepo;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 2026.0.2: backfill agent datasource ids from skill configs.
 */
@AutoBind
public class FineAgentDatasourceUpgradeAction implements ConversationUpgradeAction {

    /**
     * All four repositories are looked up from ConversationContext once, when the action is
     * constructed.
     */
    private final AgentRepo agentRepo = ConversationContext.getBean(AgentRepo.class);
    private final AgentSkillRepo agentSkillRepo = ConversationContext.getBean(AgentSkillRepo.class);
    private final SkillRepo skillRepo = ConversationContext.getBean(SkillRepo.class);
    private final DataCenterNodeRepo dataCenterNodeRepo = ConversationContext.getBean(DataCenterNodeRepo.class);

    @Override
    public ConversationVersion getVersion() {
        return new ConversationVersion("2026", 0, 2, 0);
    }


    @Override
    public void action() {
        try {
            FineLoggerFactory.getLogger().info("[FineAgentDatasourceUpgradeAction] upgrade start");

            // Node source ids are gathered once and reused for every agent; empty ids are dropped
            // so they can never match a dashboard id.
            Set<String> dataSourceIds = dataCenterNodeRepo.getAll()
                    .stream()
                    .map(DataCenterNodeBean::getSourceId)
                    .filter(StringUtils::isNotEmpty)
                    .collect(Collectors.toSet());

            // With no agents the method returns before logging success.
            List<AgentEntity> agents = agentRepo.findAll();
            if (CollectionUtils.isEmpty(agents)) {
                return;
            }

            for (AgentEntity agent : agents) {
                // A failure on one agent is logged with its id and the loop continues with the
                // next agent.
                try {
                    processAgent(agent, dataSourceIds);
                } catch (Exception e) {
                    FineLoggerFactory.getLogger().error("Upgrade agent datasource failed, agentId={}", agent.getId(), e);
                }
            }

            FineLoggerFactory.getLogger().info("[FineAgentDatasourceUpgradeAction] upgrade success");
        } catch (Exception e) {
            // This outer catch also covers errors from loading nodes or agents, so the action only
            // logs and never fails the run.
            FineLoggerFactory.getLogger().error("[FineAgentDatasourceUpgradeAction] upgrade failed", e);
        }
    }

    /**
     * dcDashboardSourceIds is the node source id set built in action, used only to filter report
     * dashboard ids.
     */
    private void processAgent(AgentEntity agent, Set<String> dcDashboardSourceIds) {
        // A blank or unparseable ids string gives an empty set, so such an agent is treated as
        // having no datasources and is upgraded.
        Set<String> existingDatasourceIds = parseJsonSet(agent.getDatasourceIds());
        // 当Agent已有数据源配置时，不进行升级
        if (!existingDatasourceIds.isEmpty()) {
            return;
        }

        List<String> skillIds = loadAgentSkillIds(agent.getId());
        if (skillIds.isEmpty()) {
            return;
        }

        FineLoggerFactory.getLogger().info("[FineAgentDatasourceUpgradeAction] agent name {} begin to upgrade", agent.getName());

        // Past the early return existingDatasourceIds is always empty, so this set starts empty
        // and holds only ids contributed by skills.
        Set<String> newDatasourceIds = new HashSet<>(existingDatasourceIds);

        for (String skillId : skillIds) {
            if (StringUtils.isEmpty(skillId)) {
                continue;
            }
            SkillBean skill = SkillBean.fromEntity(skillRepo.findById(skillId));
            // Skills that cannot be turned into a bean are skipped.
            if (skill == null) {
                continue;
            }

            // 只处理报告生成和数据查询场景
            SkillScenarioType scenario = skill.getCategory();
            if (scenario == null) {
                continue;
            }

            switch (scenario) {
                case REPORT_GENERATION:
                    handleReportGeneration(skill, dcDashboardSourceIds, newDatasourceIds);
                    break;
                case DATA_QUERY:
                    handleDataQuery(skill, newDatasourceIds);
                    break;
                default:
                    break;
            }
        }

        // Since the existing set is empty, the sets differ exactly when some skill added an id;
        // e.g. data query skills with [a,b] and [b,c] give {a,b,c}, written as a JSON list in
        // HashSet order.
        boolean changed = false;
        if (!newDatasourceIds.equals(existingDatasourceIds)) {
            agent.setDatasourceIds(ConversationMapper.write(new ArrayList<>(newDatasourceIds)));
            changed = true;
        }

        if (changed) {
            agentRepo.save(agent);
            FineLoggerFactory.getLogger().info("[FineAgentDatasourceUpgradeAction] " + "agent name: {} upgrade success", agent.getName());
        }
    }

    /**
     * Walks every data source config and its dashboard configs, skipping null entries and blank
     * dashboard ids. A dashboard id is added to datasourceIds in place only when it is also a data
     * center node source id, so dashboards with no matching node add nothing.
     */
    private void handleReportGeneration(SkillBean skill, Set<String> dcDashboardSourceIds, Set<String> datasourceIds) {
        if (skill.getSkillCustomConfig() == null) {
            return;
        }

        if (!(skill.getSkillCustomConfig() instanceof ReportSkillCustomConfig)) {
            return;
        }

        ReportSkillCustomConfig reportConfig = (ReportSkillCustomConfig) skill.getSkillCustomConfig();
        Map<String, ReportSkillCustomConfig.ReportOutlineDataSourceConfig> dataSourceConfigs = reportConfig.getDataSourceConfigs();
        if (dataSourceConfigs == null) {
            return;
        }

        for (ReportSkillCustomConfig.ReportOutlineDataSourceConfig dsConfig : dataSourceConfigs.values()) {
            if (dsConfig == null || dsConfig.getDashboardConfigs() == null) {
                continue;
            }

            for (ReportSkillCustomConfig.ReportOutlineDashboardConfig dashboardConfig : dsConfig.getDashboardConfigs()) {
                if (dashboardConfig == null || StringUtils.isEmpty(dashboardConfig.getDashboardId())) {
                    continue;
                }
                String dashboardId = dashboardConfig.getDashboardId();

                if (dcDashboardSourceIds.contains(dashboardId)) {
                    datasourceIds.add(dashboardId);
                    FineLoggerFactory.getLogger().info("Report Skill : Add dashboardId {} from skills.", dashboardId);
                }
            }
        }
    }

    /**
     * Adds the skill's datasource ids as they are, with no check against node ids; duplicates
     * across skills collapse in the set.
     */
    private void handleDataQuery(SkillBean skill, Set<String> datasourceIds) {
        if (skill.getDatasourceIds() != null) {
            datasourceIds.addAll(skill.getDatasourceIds());
            FineLoggerFactory.getLogger().info("Data Query Skill : Add subject dataSource ids {} from skills.", skill.getDatasourceIds());
        }
    }

    /**
     * Skill ids come from the agent-skill link rows with empty ids dropped; a lookup error is
     * logged and treated as no skills, so the agent is skipped rather than failed.
     */
    private List<String> loadAgentSkillIds(String agentId) {
        try {
            List<AgentSkillEntity> agentSkillEntities = agentSkillRepo.findByAgentId(agentId);
            if (agentSkillEntities == null || agentSkillEntities.isEmpty()) {
                return Collections.emptyList();
            }
            return agentSkillEntities.stream()
                    .map(AgentSkillEntity::getSkillId)
                    .filter(StringUtils::isNotEmpty)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Load agent skill ids failed, agentId={}", agentId, e);
            return Collections.emptyList();
        }
    }

    /**
     * Parses a JSON string list into a mutable set; empty input, a null result or any parse error
     * all yield an empty set, and duplicates collapse.
     */
    private Set<String> parseJsonSet(String json) {
        if (StringUtils.isEmpty(json)) {
            return new HashSet<>();
        }
        try {
            List<String> list = ConversationMapper.readList(json, new TypeReference<List<String>>() {
            });
            return list != null ? new HashSet<>(list) : new HashSet<>();
        } catch (Exception e) {
            return new HashSet<>();
        }
    }
}
