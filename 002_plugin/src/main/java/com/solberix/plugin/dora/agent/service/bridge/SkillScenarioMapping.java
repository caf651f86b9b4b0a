/*
 * Resolves each SkillScenarioType to a skill name and the tool group names used for that scenario.
 * A static EnumMap holds fixed entries built once. get returns those shared instances, and for a
 * type with no entry it builds a fresh mapping whose skill and single tool group both come from
 * the enum constant's name.
 */
package com.solberix.plugin.dora.agent.service.bridge;

import com.solberix.plugin.dora.agent.bean.enums.SkillScenarioType;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Fixed mapping from {@link SkillScenarioType} to a skill name and its tool groups.
 */
public final class SkillScenarioMapping {

    /**
     * 对外暴露的标准 Agent 工具组名单。
     */
    public static final List<String> PUBLIC_TOOL_GROUPS = Collections.unmodifiableList(Arrays.asList(
            "file:read",
            "file:write",
            "bash",
            "solberix",
            "web"
    ));

    private final String skill;
    private final List<String> toolGroups;

    /**
     * Wraps the list in an unmodifiable view, not a copy. A null list becomes an empty list, so
     * getToolGroups never returns null.
     */
    private SkillScenarioMapping(String skill, List<String> toolGroups) {
        this.skill = skill;
        this.toolGroups = toolGroups != null
                ? Collections.unmodifiableList(toolGroups)
                : Collections.<String>emptyList();
    }

    public String getSkill() {
        return skill;
    }

    /**
     * Get all tool group names (not skill names).
     */
    public List<String> getToolGroups() {
        return toolGroups;
    }

    /**
     * Filled once in the static block below and not changed anywhere else in this class.
     */
    private static final Map<SkillScenarioType, SkillScenarioMapping> MAPPINGS =
            new EnumMap<SkillScenarioType, SkillScenarioMapping>(SkillScenarioType.class);

    static {
        // Skill names and tool group names are separate: the skill "dashboard-search" here uses
        // the group "dashboard".
        MAPPINGS.put(SkillScenarioType.DASHBOARD_SEARCH,
                new SkillScenarioMapping("dashboard-search", Collections.singletonList("dashboard")));

        MAPPINGS.put(SkillScenarioType.DATA_QUERY,
                new SkillScenarioMapping("subject-data-query", Arrays.asList("subject-data-query", "data")));

        MAPPINGS.put(SkillScenarioType.DATA_ATTRIBUTION,
                new SkillScenarioMapping("data-attribution", Collections.singletonList("data-attribution")));

        MAPPINGS.put(SkillScenarioType.REPORT_GENERATION,
                new SkillScenarioMapping("report-generation", Collections.singletonList("report")));

        MAPPINGS.put(SkillScenarioType.PPTX_TEMPLATE_FILL,
                new SkillScenarioMapping("pptx-template-fill", Collections.singletonList("pptx")));

        MAPPINGS.put(SkillScenarioType.FINE_REPORT,
                new SkillScenarioMapping("fine-report", Collections.singletonList("fine-report")));

        // This entry grants file:read and file:write, which also appear in PUBLIC_TOOL_GROUPS,
        // plus skill:write.
        MAPPINGS.put(SkillScenarioType.SKILL_CREATOR,
                new SkillScenarioMapping("skill-creator", Arrays.asList("skill:write", "file:read", "file:write")));

        MAPPINGS.put(SkillScenarioType.PRESALES_DEMO_AGENT,
                new SkillScenarioMapping("presales-demo-agent", Collections.singletonList("presales-demo-agent")));

        MAPPINGS.put(SkillScenarioType.FRONTEND_DESIGN,
                new SkillScenarioMapping("frontend-design", Collections.singletonList("frontend")));

        MAPPINGS.put(SkillScenarioType.WEB_ACCESS,
                new SkillScenarioMapping("web-access", Arrays.asList("web", "bash")));
    }

    /**
     * Resolve the skill/tool configuration for a given scenario.
     * Scenarios without an explicit mapping derive both skill and tool group from the scenario name.
     *
     * @param scenarioType the scenario type
     * @return the mapping
     */
    public static SkillScenarioMapping get(SkillScenarioType scenarioType) {
        // For a null argument, containsKey returns false and name() then throws
        // NullPointerException, so callers must pass a non-null type.
        if (MAPPINGS.containsKey(scenarioType)) {
            return MAPPINGS.get(scenarioType);
        }
        // For unmapped scenario types, default to the scenario name as skill
        String defaultSkill = scenarioType.name().toLowerCase().replaceAll("_", "-");
        return new SkillScenarioMapping(defaultSkill, Collections.singletonList(defaultSkill));
    }
}
