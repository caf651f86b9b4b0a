/*
 * Fixed allow-list of skill ids, together with rules that map a skill id to a scenario and a
 * category. Every lookup first trims and lowercases the id, so matching ignores case and
 * surrounding spaces. resolveScenario mostly maps an id to the scenario constant of the same name.
 * resolveCategory lets a few ids override the category their scenario would give, then groups
 * scenarios into categories.
 */
package com.solberix.plugin.dora.agent.service.skill;

import com.solberix.plugin.dora.agent.bean.enums.SkillCategoryType;
import com.solberix.plugin.dora.agent.bean.enums.SkillScenarioType;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 默认纳入目录的 Skill 白名单。
 */
public final class FineAIAvailableSkillCatalog {

    /**
     * Public so callers can refer to this skill by constant. It is also part of the allow-list.
     */
    public static final String FIND_SKILLS_ID = "find-skills";

    /**
     * Entries are lowercase, which matches normalizeSkillId. The list is unmodifiable, so the list
     * returned by getIncludedSkillIds can't be changed by callers.
     */
    private static final List<String> INCLUDED_SKILL_IDS = Collections.unmodifiableList(Arrays.asList(
            "data-analysis",
            "data-attribution",
            "data-query",
            "subject-data-query",
            "dashboard-search",
            "fine-report",
            "chart-visualization",
            "frontend-visualization",
            "report-generation",
            "ppt-generation",
            "pptx-template-fill",
            "html-template-report-generation",
            "deep-research",
            "consulting-analysis",
            "newsletter-generation",
            "surprise-me",
            "frontend-design",
            "web-design-guidelines",
            "web-access",
            "code-documentation",
            "help",
            "question-guide",
            "conversation-subscription",
            FIND_SKILLS_ID,
            "skill-creator",
            "presales-demo-agent",
            "skill-vetter",
            "self-improving-agent"
    ));

    /**
     * A set copy of the same ids, used for constant-time membership checks in contains.
     */
    private static final Set<String> INCLUDED_SKILL_ID_SET = new HashSet<>(INCLUDED_SKILL_IDS);

    private FineAIAvailableSkillCatalog() {
    }

    public static List<String> getIncludedSkillIds() {
        return INCLUDED_SKILL_IDS;
    }

    /**
     * The id is normalised first, so " Data-Query " matches while null does not.
     */
    public static boolean contains(String skillId) {
        return INCLUDED_SKILL_ID_SET.contains(normalizeSkillId(skillId));
    }

    /**
     * Ids become constant names by uppercasing and turning hyphens into underscores, so
     * "deep-research" gives DEEP_RESEARCH. Two ids are mapped to a different scenario instead:
     * "subject-data-query" to DATA_QUERY and "frontend-visualization" to FRONTEND_DESIGN.
     */
    public static SkillScenarioType resolveScenario(String skillId) {
        String normalized = normalizeSkillId(skillId)
                .toUpperCase(Locale.ROOT)
                .replace('-', '_');
        if ("SUBJECT_DATA_QUERY".equals(normalized)) {
            return SkillScenarioType.DATA_QUERY;
        }
        if ("FRONTEND_VISUALIZATION".equals(normalized)) {
            return SkillScenarioType.FRONTEND_DESIGN;
        }
        // An id with no matching constant gives null instead of an exception. This includes a null
        // id, which normalises to an empty string.
        try {
            return SkillScenarioType.valueOf(normalized);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Four ids are matched before the scenario is looked at. For example, "frontend-visualization"
     * resolves to the FRONTEND_DESIGN scenario, which would fall under code capability, but this
     * method returns data visualization for it. Likewise "frontend-design" gets report generation
     * rather than code capability.
     */
    public static SkillCategoryType resolveCategory(String skillId, SkillScenarioType scenario) {
        String normalizedId = normalizeSkillId(skillId);
        if ("fine-report".equals(normalizedId)) {
            return SkillCategoryType.DATA_QUERY_ANALYSIS;
        }
        if ("frontend-design".equals(normalizedId)) {
            return SkillCategoryType.REPORT_GENERATION;
        }
        if ("frontend-visualization".equals(normalizedId)) {
            return SkillCategoryType.DATA_VISUALIZATION;
        }
        if ("web-access".equals(normalizedId)) {
            return SkillCategoryType.RESEARCH_ANALYSIS;
        }
        // A skill with no known scenario, such as "skill-creator", is placed under meta capability
        // governance.
        if (scenario == null) {
            return SkillCategoryType.META_CAPABILITY_GOVERNANCE;
        }
        switch (scenario) {
            case DATA_QUERY:
            case DATA_ANALYSIS:
            case DATA_ATTRIBUTION:
            case SQL_EXPLAINER:
            case FINE_REPORT:
            case DASHBOARD_SEARCH:
                return SkillCategoryType.DATA_QUERY_ANALYSIS;
            case CHART_VISUALIZATION:
            case ECHARTS_GENERATION:
                return SkillCategoryType.DATA_VISUALIZATION;
            case REPORT_GENERATION:
            case REPORT_TEMPLATE_GENERATION:
            case HTML_TEMPLATE_REPORT_GENERATION:
            case PPT_GENERATION:
            case PPTX_TEMPLATE_FILL:
                return SkillCategoryType.REPORT_GENERATION;
            case ACADEMIC_PAPER_REVIEW:
            case DEEP_RESEARCH:
            case GITHUB_DEEP_RESEARCH:
            case SYSTEMATIC_LITERATURE_REVIEW:
            case CONSULTING_ANALYSIS:
                return SkillCategoryType.RESEARCH_ANALYSIS;
            case IMAGE_GENERATION:
            case VIDEO_GENERATION:
            case NEWSLETTER_GENERATION:
            case PODCAST_GENERATION:
            case SURPRISE_ME:
                return SkillCategoryType.CONTENT_CREATION;
            case FRONTEND_DESIGN:
            case CODE_DOCUMENTATION:
            case CODE_REVIEW:
            case WEB_DESIGN_GUIDELINES:
            case CODE_GENERATION:
            case VERCEL_DEPLOY:
                return SkillCategoryType.CODE_CAPABILITY;
            case BOOTSTRAP:
            case HELP:
            case QUESTION_GUIDE:
            case CONVERSATION_SUBSCRIPTION:
                return SkillCategoryType.CONVERSATION_INTERACTION;
            case PRESALES_DEMO_AGENT:
                return SkillCategoryType.PRESALES_SKILLS;
            default:
                return SkillCategoryType.META_CAPABILITY_GOVERNANCE;
        }
    }

    /**
     * Null becomes an empty string, so the callers above never hit a null pointer when normalising
     * an id.
     */
    public static String normalizeSkillId(String skillId) {
        return skillId == null ? "" : skillId.trim().toLowerCase(Locale.ROOT);
    }
}
