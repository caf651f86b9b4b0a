/*
 * Assembles the description text for a dashboard search skill from three parts: an optional
 * business section taken from the config, a scope section naming the bound dashboards, and a fixed
 * block of capability and usage rules. build is the only public entry point. For the scope
 * section, DataCenterService is fetched from ConversationContext on every call, each bound id is
 * re-read, and only nodes typed as dashboards are kept. Failed lookups are logged and dropped, so
 * the text lists fewer dashboards instead of failing.
 */
package com.solberix.plugin.dora.agent.service.skill.dashboardsearch;

import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.SkillBean;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.bean.enums.NodeType;
import com.solberix.plugin.dora.agent.service.datacenter.DataCenterService;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 仪表板检索Skill 描述构建器：负责拼装 Skill 语义说明与运行时约束提示。
 */
public final class DashboardSearchSkillDescriptionBuilder {

    /**
     * Dashboards beyond this count are not named; they are only counted in a trailing line.
     */
    private static final int MAX_DASHBOARDS_IN_DESCRIPTION = 6;

    private DashboardSearchSkillDescriptionBuilder() {
    }

    /**
     * 构建完整 Skill 描述。
     *
     * @param skillBean skill 配置
     * @return 描述
     */
    public static String build(SkillBean skillBean) {
        StringBuilder descriptionBuilder = new StringBuilder();
        // The business section appears only when the config has a non-empty description; a null
        // bean skips it.
        if (skillBean != null && StringUtils.isNotEmpty(skillBean.getDescription())) {
            descriptionBuilder.append("# 业务描述\n").append(skillBean.getDescription()).append("\n");
        }
        descriptionBuilder.append(buildScopeSummary(skillBean));
        // The capability block is appended unconditionally, so even a null bean yields this fixed
        // text.
        descriptionBuilder.append("# tool能力\n\n")
                .append("1、用于基于已绑定仪表板检索并回答问题，支持用户通过自然语言查找仪表板、定位重点图表，并直接回答仪表板中可确定的指标值、趋势、对比和汇总结论。\n")
                .append("2、适用场景：用户提出“帮我找某个仪表板”“看一下某个经营指标/分析主题在哪个仪表板里”“25年3月东区的销售指标是多少”“这个仪表板主要讲了什么”等与仪表板检索、定位、数据解读相关的问题。\n")
                .append("3、范围约束：只能在当前已绑定的数据范围内检索和回答，不会扩展到未绑定的仪表板或未接入的数据源。\n")
                .append("4、调用限制：当存在多个同类仪表板检索 skill 时，应优先根据当前 skill 绑定的仪表板范围选择最匹配的 tool；如果用户提到的主题、仪表板名称或业务方向明显不在当前范围内，不应优先调用本 skill。\n")
                .append("5、交互特性：当无法直接确认目标仪表板或结果组件时，会返回相关方向建议，引导用户补充更具体的仪表板名称、主题、维度或指标。\n")
                .append("6、结果形态：会返回主结果仪表板、候选仪表板列表，以及基于命中结果生成的说明或数据回答，供前端分别渲染主结果与候选结果。\n")
                .append("7、不适用场景：如果用户要做跨主题问数、SQL 生成或报告撰写，不应优先调用本 skill。\n");
        return descriptionBuilder.toString();
    }

    private static String buildScopeSummary(SkillBean skillBean) {
        // With no bound ids the scope section is omitted entirely, header included.
        if (skillBean == null || skillBean.getDatasourceIds() == null || skillBean.getDatasourceIds().isEmpty()) {
            return "";
        }

        List<DataCenterNodeBean> dashboards = loadDashboardNodes(skillBean.getDatasourceIds());
        // If none of the ids resolve to dashboards, no header is emitted either.
        if (dashboards.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder("# 当前绑定仪表板范围\n");
        // Example: with 9 dashboards, the first 6 are listed in lookup order, then remaining = 9 -
        // 6 = 3 produces one "另有 3 个" line; with 4 dashboards all are listed and no remainder line
        // is added.
        int expandedCount = 0;
        for (DataCenterNodeBean dashboard : dashboards) {
            if (expandedCount >= MAX_DASHBOARDS_IN_DESCRIPTION) {
                break;
            }
            sb.append("- 仪表板「").append(defaultDashboardName(dashboard)).append("」\n");
            expandedCount++;
        }
        int remaining = dashboards.size() - expandedCount;
        if (remaining > 0) {
            sb.append("- 另有 ").append(remaining).append(" 个仪表板未展开\n");
        }
        // The blank line separates the scope list from the following capability section.
        sb.append("\n");
        return sb.toString();
    }

    private static List<DataCenterNodeBean> loadDashboardNodes(List<String> datasourceIds) {
        DataCenterService dataCenterService = ConversationContext.getBean(DataCenterService.class);
        List<DataCenterNodeBean> dashboards = new ArrayList<>();
        for (String datasourceId : datasourceIds) {
            // Empty ids are filtered before calling getById, so they never reach the service.
            if (StringUtils.isEmpty(datasourceId)) {
                continue;
            }
            try {
                DataCenterNodeBean nodeBean = dataCenterService.getById(datasourceId);
                // Unlike the skill creator's scope loading, entry ids are not checked here, so a
                // dashboard without an entry id is still listed.
                if (nodeBean == null || !NodeType.DASHBOARD.name().equals(nodeBean.getNodeType())) {
                    continue;
                }
                dashboards.add(nodeBean);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error(
                        "[DashboardSearchSkillDescriptionBuilder] Failed to load dashboard scope, nodeId={}",
                        datasourceId, e
                );
            }
        }
        return dashboards;
    }

    private static String defaultDashboardName(DataCenterNodeBean nodeBean) {
        // Null or empty names fall back to a fixed placeholder, so every listed line has a visible
        // label.
        if (nodeBean == null || StringUtils.isEmpty(nodeBean.getNodeName())) {
            return "未命名仪表板";
        }
        return nodeBean.getNodeName();
    }
}
