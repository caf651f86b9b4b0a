/*
 * Backfills datasource and knowledge-space ids for agents that have neither, using the skills
 * bound to each agent. action() first gathers every non-empty datacenter node sourceId, then runs
 * processAgent on each agent. processAgent looks up the agent's skill ids and routes each skill by
 * category. Report-generation skills add only dashboard ids found among those sourceIds.
 * Data-query skills add all of their own datasource and knowledge-space ids. An agent is saved
 * only when at least one set has grown.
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

@AutoBind
public class FineAgentDatasourceUpgradeAction implements ConversationUpgradeAction {
    /**
     * The four repositories are fetched from ConversationContext when the action is constructed,
     * so those beans must already be registered by then.
     */
    private final AgentRepo agentRepo = ConversationContext.getBean(AgentRepo.class);
    private final AgentSkillRepo agentSkillRepo = ConversationContext.getBean(AgentSkillRepo.class);
    private final SkillRepo skillRepo = ConversationContext.getBean(SkillRepo.class);
    private final DataCenterNodeRepo dataCenterNodeRepo = ConversationContext.getBean(DataCenterNodeRepo.class);

    @Override
    public ConversationVersion getVersion() {
        // Version tag this upgrade step is registered under; the argument values are passed
        // through as they stand.
        return new ConversationVersion("2026", 0, 2, 0);
    }

    @Override
    public void action() {
        // Two levels of catch: this outer one logs anything thrown while loading nodes or agents,
        // and the per-agent catch below keeps one bad agent from stopping the rest.
        try {
            FineLoggerFactory.getLogger().info("[FineAgentDatasourceUpgradeAction] upgrade start");

            // 获取所有 datacenter 节点的 sourceId，用于匹配报告技能中的 dashboard
            Set<String> dataSourceIds = dataCenterNodeRepo.getAll().stream()
                    .map(DataCenterNodeBean::getSourceId)
                    .filter(StringUtils::isNotEmpty)
                    .collect(Collectors.toSet());

            List<AgentEntity> agents = agentRepo.findAll();
            // With no agents the method returns here, so the closing success line is not logged.
            if (CollectionUtils.isEmpty(agents)) {
                return;
            }

            for (AgentEntity agent : agents) {
                try {
                    processAgent(agent, dataSourceIds);
                } catch (Exception e) {
                    FineLoggerFactory.getLogger().error("Upgrade agent datasource failed, agentId={}",
                            agent.getId(), e);
                }
            }

            FineLoggerFactory.getLogger().info("[FineAgentDatasourceUpgradeAction] upgrade success");
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FineAgentDatasourceUpgradeAction] upgrade failed", e);
        }
    }

    /**
     * dcDashboardSourceIds is shared read-only across all agents; only the agent entity is
     * modified and saved.
     */
    private void processAgent(AgentEntity agent, Set<String> dcDashboardSourceIds) {
        // 获取现有的数据源ID
        Set<String> existingDatasourceIds = parseJsonSet(agent.getDatasourceIds());
        // 获取现有的知识空间ID
        Set<String> existingKnowledgeSpaceIds = parseJsonSet(agent.getKnowledgeSpaceIds());

        // 数据源或知识空间不为空时不做处理，只升级两者都为空的 agent
        if (!existingDatasourceIds.isEmpty() || !existingKnowledgeSpaceIds.isEmpty()) {
            return;
        }

        // 获取agent的所有技能ID
        List<String> skillIds = loadAgentSkillIds(agent.getId());
        // A failed skill lookup also yields an empty list, so the agent is left untouched.
        if (skillIds.isEmpty()) {
            return;
        }

        FineLoggerFactory.getLogger().info("[FineAgentDatasourceUpgradeAction] agent name {} begin to upgrade",
                agent.getName());
        // Both copies start empty because of the guard above; using sets means an id contributed
        // by several skills is stored once.
        Set<String> newDatasourceIds = new HashSet<>(existingDatasourceIds);
        Set<String> newKnowledgeSpaceIds = new HashSet<>(existingKnowledgeSpaceIds);

        // 获取所有技能并根据分类处理
        for (String skillId : skillIds) {
            if (StringUtils.isEmpty(skillId)) {
                continue;
            }
            // The result of fromEntity is checked for null, so an id whose skill lookup comes back
            // null is skipped rather than failing the agent.
            SkillBean skill = SkillBean.fromEntity(skillRepo.findById(skillId));
            if (skill == null) {
                continue;
            }
            SkillScenarioType scenario = skill.getCategory();
            if (scenario == null) {
                continue;
            }
            // Categories other than these two fall through and add nothing.
            switch (scenario) {
                case REPORT_GENERATION:
                    handleReportGeneration(skill, dcDashboardSourceIds, newDatasourceIds);
                    break;
                case DATA_QUERY:
                    handleDataQuery(skill, newDatasourceIds, newKnowledgeSpaceIds);
                    break;
            }
        }
        // 只有在没有数据源且通过升级确实获取到数据源时才进行更新
        boolean changed = false;
        // Example: a DATA_QUERY skill with datasourceIds [a, b] and a report dashboard c that is a
        // datacenter sourceId give {a, b, c}, which differs from the empty original. The set is
        // written as a list, so element order follows HashSet iteration.
        if (!newDatasourceIds.equals(existingDatasourceIds)) {
            agent.setDatasourceIds(ConversationMapper.write(new ArrayList<>(newDatasourceIds)));
            changed = true;
        }
        if (!newKnowledgeSpaceIds.equals(existingKnowledgeSpaceIds)) {
            agent.setKnowledgeSpaceIds(ConversationMapper.write(new ArrayList<>(newKnowledgeSpaceIds)));
            changed = true;
        }
        // Without any matching ids both sets stay equal to the originals and no save happens.
        if (changed) {
            agentRepo.save(agent);
            FineLoggerFactory.getLogger().info("[FineAgentDatasourceUpgradeAction] agent name: {} upgrade success",
                    agent.getName());
        }
    }

    /**
     * 处理报告生成技能：从 reportSkillCustomConfig 中提取 dashboardId，
     * 只保留与 datacenter 节点 sourceId 匹配的 dashboardId
     *
     * @param skill               技能
     * @param dcDashboardSourceIds datacenter 节点中所有 dashboard 的 sourceId
     * @param datasourceIds       数据源ID集合（会被修改）
     */
    private void handleReportGeneration(SkillBean skill, Set<String> dcDashboardSourceIds, Set<String> datasourceIds) {
        // Only ReportSkillCustomConfig carries dashboard configs; a null or different config type
        // contributes nothing.
        if (skill.getSkillCustomConfig() == null) {
            return;
        }
        if (!(skill.getSkillCustomConfig() instanceof ReportSkillCustomConfig)) {
            return;
        }
        ReportSkillCustomConfig reportConfig = (ReportSkillCustomConfig) (skill.getSkillCustomConfig());
        Map<String, ReportSkillCustomConfig.ReportOutlineDataSourceConfig> dataSourceConfigs = reportConfig.getDataSourceConfigs();
        if (dataSourceConfigs == null) {
            return;
        }
        // Null entries at either nesting level are skipped so that one incomplete outline entry
        // does not abort the whole skill.
        for (ReportSkillCustomConfig.ReportOutlineDataSourceConfig dsConfig : dataSourceConfigs.values()) {
            if (dsConfig == null || dsConfig.getDashboardConfigs() == null) {
                continue;
            }
            for (ReportSkillCustomConfig.ReportOutlineDashboardConfig dashboardConfig : dsConfig.getDashboardConfigs()) {
                if (dashboardConfig == null || StringUtils.isEmpty(dashboardConfig.getDashboardId())) {
                    continue;
                }
                String dashboardId = dashboardConfig.getDashboardId();
                // 匹配 datacenter 节点的主题数据源
                if (dcDashboardSourceIds.contains(dashboardId)) {
                    datasourceIds.add(dashboardId);
                    FineLoggerFactory.getLogger().info("Report Skill : Add dashboardId {} from skills.", dashboardId);
                }
            }
        }
    }

    /**
     * 处理即席查询技能：收集技能的数据源ID和知识空间ID
     *
     * @param skill            技能
     * @param datasourceIds    数据源ID集合（会被修改）
     * @param knowledgeSpaceIds 知识空间ID集合（会被修改）
     */
    private void handleDataQuery(SkillBean skill, Set<String> datasourceIds, Set<String> knowledgeSpaceIds) {
        // Either list may be null independently; each is checked on its own, and ids already
        // present are not duplicated because the targets are sets.
        if (skill.getDatasourceIds() != null) {
            datasourceIds.addAll(skill.getDatasourceIds());
            FineLoggerFactory.getLogger().info("Data Query Skill : Add subject dataSource ids {} from skills.", skill.getDatasourceIds());
        }
        if (skill.getKnowledgeSpaceIds() != null) {
            knowledgeSpaceIds.addAll(skill.getKnowledgeSpaceIds());
            FineLoggerFactory.getLogger().info("Data Query Skill :Add getKnowledgeSpaceIds {} from skills.", skill.getKnowledgeSpaceIds());
        }
    }

    /**
     * Returns skill ids in repository order with null or empty ids removed; duplicates are kept,
     * but they collapse later in the sets. Any exception is logged and turned into an empty list.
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
     * Reads a JSON string list into a set. Null, empty, unparseable or JSON-null input all give an
     * empty mutable set, so processAgent treats such an agent like one with no ids.
     */
    private Set<String> parseJsonSet(String json) {
        if (StringUtils.isEmpty(json)) {
            return new HashSet<>();
        }
        try {
            List<String> list = ConversationMapper.readList(json, new TypeReference<List<String>>() {});
            return list != null ? new HashSet<>(list) : new HashSet<>();
        } catch (Exception e) {
            return new HashSet<>();
        }
    }
}
