/*
 * A fixed allow-list of skill ids, with helpers that map an id to a scenario and to a category.
 * Ids are compared after normalizeSkillId trims and lower-cases them, so " Data-Query " matches
 * "data-query". resolveScenario turns the id into an enum-style name and looks it up in
 * SkillScenarioType, with two ids remapped first. resolveCategory checks id-specific overrides
 * first and otherwise groups by scenario, falling back to META_CAPABILITY_GOVERNANCE.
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

public final class FineAIAvailableSkillCatalog {

    public static final String FIND_SKILLS_ID = "find-skills";

    /**
     * The list keeps its order and cannot be modified, so getIncludedSkillIds can hand it out
     * directly.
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
     * A hash-set copy of the list for constant-time contains checks.
     */
    private static final Set<String> INCLUDED_SKILL_ID_SET = new HashSet<String>(INCLUDED_SKILL_IDS);

    private FineAIAvailableSkillCatalog() {
    }

    public static List<String> getIncludedSkillIds() {
        return INCLUDED_SKILL_IDS;
    }

    public static boolean contains(String skillId) {
        // A null id is normalized rather than dereferenced, and no listed id can match it, so
        // contains(null) returns false.
        return INCLUDED_SKILL_ID_SET.contains(normalizeSkillId(skillId));
    }

    public static SkillScenarioType resolveScenario(String skillId) {
        // Example: " Deep-Research " becomes "DEEP_RESEARCH" and resolves to that constant, while
        // a null id becomes an empty name that valueOf rejects, giving null. Locale.ROOT keeps the
        // case mapping independent of the default locale.
        String normalized = normalizeSkillId(skillId).toUpperCase(Locale.ROOT).replace('-', '_');
        // These two ids are mapped to other scenarios before the name lookup is tried.
        if ("SUBJECT_DATA_QUERY".equals(normalized)) {
            return SkillScenarioType.DATA_QUERY;
        }
        if ("FRONTEND_VISUALIZATION".equals(normalized)) {
            return SkillScenarioType.FRONTEND_DESIGN;
        }
        try {
            return SkillScenarioType.valueOf(normalized);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static SkillCategoryType resolveCategory(String skillId, SkillScenarioType scenario) {
        String normalized = normalizeSkillId(skillId);
        // The id overrides run before the scenario switch. For example, frontend-visualization
        // yields DATA_VISUALIZATION even though its resolved scenario, FRONTEND_DESIGN, would give
        // CODE_CAPABILITY.
        if ("fine-report".equals(normalized)) {
            return SkillCategoryType.DATA_QUERY_ANALYSIS;
        }
        if ("frontend-design".equals(normalized)) {
            return SkillCategoryType.REPORT_GENERATION;
        }
        if ("frontend-visualization".equals(normalized)) {
            return SkillCategoryType.DATA_VISUALIZATION;
        }

        // A null scenario, such as one from an id that resolveScenario cannot map, is placed in
        // meta capability governance.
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
            // Any scenario not listed above also lands in meta capability governance.
            default:
                return SkillCategoryType.META_CAPABILITY_GOVERNANCE;
        }
    }

    public static String normalizeSkillId(String skillId) {
        // Never returns null, which lets resolveScenario chain toUpperCase safely on any input.
        return skillId == null ? "" : skillId.trim().toLowerCase(Locale.ROOT);
    }
}
