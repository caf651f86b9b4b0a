/*
 * Resolves each skill scenario type to a skill name and the tool groups it uses. A fixed EnumMap
 * filled when the class loads holds one shared instance per listed scenario. get returns that
 * instance, or for an unlisted type builds a new one whose skill and only tool group are derived
 * from the enum constant's name.
 */
package com.solberix.plugin.dora.agent.service.bridge;

import com.solberix.plugin.dora.agent.bean.enums.SkillScenarioType;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Maps {@link SkillScenarioType} to skill names and tool groups.
 */
public final class SkillScenarioMapping {

    /** Public tool groups for agentcore runtime. */
    public static final List<String> PUBLIC_TOOL_GROUPS = Collections.unmodifiableList(
            Arrays.asList("file:read", "file:write", "bash", "solberix"));

    // ── Instance fields ─────────────────────────────────────────────────────

    private final String skill;
    /**
     * Read-only view over the list given to the constructor, or an empty list.
     */
    private final List<String> toolGroups;

    /**
     * Private, so instances come only from the static table or the fallback in get.
     */
    private SkillScenarioMapping(String skill, List<String> toolGroups) {
        this.skill = skill;
        // A null list becomes the empty list, so getToolGroups never returns null.
        this.toolGroups = toolGroups != null
                ? Collections.unmodifiableList(toolGroups)
                : Collections.<String>emptyList();
    }

    public String getSkill() {
        return skill;
    }

    public List<String> getToolGroups() {
        return toolGroups;
    }

    // ── Scenario → Skill/ToolGroups mapping ──────────────────────────────────

    private static final Map<SkillScenarioType, SkillScenarioMapping> MAPPINGS =
            new EnumMap<SkillScenarioType, SkillScenarioMapping>(SkillScenarioType.class);

    static {
        MAPPINGS.put(SkillScenarioType.DASHBOARD_SEARCH,
                new SkillScenarioMapping("dashboard-search", Collections.singletonList("dashboard")));

        // The tool group list may differ from the skill name and hold more than one entry, as here
        // with two groups.
        MAPPINGS.put(SkillScenarioType.DATA_QUERY,
                new SkillScenarioMapping("subject-data-query",
                        Arrays.asList("subject-data-query", "data")));

        MAPPINGS.put(SkillScenarioType.DATA_ATTRIBUTION,
                new SkillScenarioMapping("data-attribution", Collections.singletonList("data-attribution")));

        MAPPINGS.put(SkillScenarioType.REPORT_GENERATION,
                new SkillScenarioMapping("report-generation", Collections.singletonList("report")));

        MAPPINGS.put(SkillScenarioType.PPTX_TEMPLATE_FILL,
                new SkillScenarioMapping("pptx-template-fill", Collections.singletonList("pptx")));

        MAPPINGS.put(SkillScenarioType.FINE_REPORT,
                new SkillScenarioMapping("fine-report", Collections.singletonList("fine-report")));

        // This scenario's tool groups include file access groups that also appear in
        // PUBLIC_TOOL_GROUPS.
        MAPPINGS.put(SkillScenarioType.SKILL_CREATOR,
                new SkillScenarioMapping("skill-creator",
                        Arrays.asList("skill:write", "file:read", "file:write")));

        MAPPINGS.put(SkillScenarioType.PRESALES_DEMO_AGENT,
                new SkillScenarioMapping("presales-demo-agent", Collections.singletonList("presales-demo-agent")));

        MAPPINGS.put(SkillScenarioType.FRONTEND_DESIGN,
                new SkillScenarioMapping("frontend-design", Collections.singletonList("frontend")));
    }

    /**
     * Get the mapping for a scenario type.
     *
     * @param scenarioType the scenario type
     * @return the skill name and tool groups
     */
    public static SkillScenarioMapping get(SkillScenarioType scenarioType) {
        // A null scenarioType is not a key of the EnumMap, so it falls through and name() throws
        // NullPointerException.
        if (MAPPINGS.containsKey(scenarioType)) {
            return MAPPINGS.get(scenarioType);
        }
        // Fallback: scenario type name as skill name
        String defaultSkill = scenarioType.name().toLowerCase().replaceAll("_", "-");
        // A new instance is built on every call for unmapped types, so identity comparison between
        // results is not reliable.
        return new SkillScenarioMapping(defaultSkill, Collections.singletonList(defaultSkill));
    }
}
