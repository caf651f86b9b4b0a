/*
 * Names the skill scenarios as constants and turns text into one of them strictly, rejecting blank
 * or unknown input rather than substituting a default.
 */
package com.solberix.plugin.dora.agent.bean.enums;

public enum SkillScenarioType {
    DATA_QUERY,
    REPORT_GENERATION,
    HTML_TEMPLATE_REPORT_GENERATION,
    PPTX_TEMPLATE_FILL,
    ECHARTS_GENERATION,
    DASHBOARD_SEARCH,
    FRONTEND_DESIGN,
    CONVERSATION_SUBSCRIPTION,
    CODE_GENERATION,
    ACADEMIC_PAPER_REVIEW,
    BOOTSTRAP,
    CHART_VISUALIZATION,
    CODE_DOCUMENTATION,
    CODE_REVIEW,
    CONSULTING_ANALYSIS,
    DATA_ANALYSIS,
    DATA_ATTRIBUTION,
    DEEP_RESEARCH,
    GITHUB_DEEP_RESEARCH,
    FIND_SKILLS,
    IMAGE_GENERATION,
    VIDEO_GENERATION,
    NEWSLETTER_GENERATION,
    PODCAST_GENERATION,
    SQL_EXPLAINER,
    SYSTEMATIC_LITERATURE_REVIEW,
    PPT_GENERATION,
    SKILL_CREATOR,
    PRESALES_DEMO_AGENT,
    CUSTOM_SKILL,
    SURPRISE_ME,
    HELP,
    QUESTION_GUIDE,
    REPORT_TEMPLATE_GENERATION,
    WEB_DESIGN_GUIDELINES,
    WEB_ACCESS,
    SELF_IMPROVING_AGENT,
    VERCEL_DEPLOY,
    CLAUDE_TO_DEERFLOW,
    HELLO_SKILL,
    SKILL_VETTER,
    FINE_REPORT;

    /**
     * Trims and upper-cases before valueOf, so " data_query " yields DATA_QUERY. Null, empty or
     * whitespace-only input throws at once.
     */
    public static SkillScenarioType fromString(String value) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException("SkillScenario value cannot be empty");
        }
        String normalized = value.trim();
        try {
            // An unmatched name is rethrown as a new IllegalArgumentException that carries the
            // caller's original, untrimmed value in its message.
            return SkillScenarioType.valueOf(normalized.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid SkillScenario value: " + value);
        }
    }
}
