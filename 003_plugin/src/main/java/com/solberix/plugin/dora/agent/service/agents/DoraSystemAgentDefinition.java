/*
 * Builds, in memory, the fixed definition of the built-in Dora system agent. build takes an LLM
 * config id and returns an AgentBean with a constant id, localized texts, a session experience
 * with one recommended-question category, and 21 bundled general skills. Every display string is
 * looked up by key through text, which calls DoraI18nUtils. build gets the skill list from
 * buildSkillConfigs and also walks it through buildSkillIds to derive the matching id list. The
 * class holds no mutable state, and each call returns new beans; only the system prompt is
 * resolved once, when the class is initialized.
 */
package com.solberix.plugin.dora.agent.service.agents;

import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.bean.AgentQuestionCategoryConfig;
import com.solberix.plugin.dora.agent.bean.AgentSessionExperienceConfig;
import com.solberix.plugin.dora.agent.bean.SkillBean;
import com.solberix.plugin.dora.agent.bean.enums.AgentStatus;
import com.solberix.plugin.dora.agent.bean.enums.AgentType;
import com.solberix.plugin.dora.agent.bean.enums.SkillConfigStatusType;
import com.solberix.plugin.dora.agent.bean.enums.SkillScenarioType;
import com.solberix.plugin.dora.agent.bean.enums.SkillType;
import com.solberix.plugin.dora.i18n.DoraI18nUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class DoraSystemAgentDefinition {

    /**
     * Every bean returned by build carries this same id, so repeated builds all describe the agent
     * under one identifier. Code that needs to recognize the system agent can compare against this
     * value.
     */
    public static final String AGENT_ID = "50eedff9-1b61-4073-9a40-2abbc324cb0b";

    /**
     * Written only to the agent's createdBy; the skills made by skill leave createdBy null.
     */
    private static final String SYSTEM_USER = "system";

    /**
     * These are message keys, not display text. Each is passed to DoraI18nUtils.getText through
     * text when build runs, so the returned name, description and welcome message follow whatever
     * that lookup gives at that moment.
     */
    private static final String DEFAULT_NAME_KEY =
            "Fine-Plugin-ChatBI_Dora_System_Agent_Default_Name";
    private static final String DEFAULT_DESCRIPTION_KEY =
            "Fine-Plugin-ChatBI_Dora_System_Agent_Default_Description";
    private static final String WELCOME_MESSAGE_KEY =
            "Fine-Plugin-ChatBI_Dora_System_Agent_Welcome_Message";
    /**
     * Read only once, by the SYSTEM_PROMPT initializer below.
     */
    private static final String SYSTEM_PROMPT_KEY =
            "Fine-Plugin-ChatBI_Dora_System_Agent_System_Prompt";
    /**
     * Fixed id of the single question category made in buildQuestionCategories, so every build
     * yields the same category id.
     */
    private static final String RECOMMEND_CATEGORY_ID = "cat_moy0ssqv_klis";
    private static final String RECOMMEND_CATEGORY_NAME_KEY =
            "Fine-Plugin-ChatBI_Dora_System_Agent_Recommend_Category_Name";

    /**
     * Five icon paths shared among the skills. Each entry in buildSkillConfigs picks one of them,
     * and several skills reuse the same path.
     */
    private static final String DATA_QUERY_ICON =
            "/webroot/decision/dora/config/image/file/png-skill_dashboard_search_logo";
    private static final String FRONTEND_ICON =
            "/webroot/decision/dora/config/image/file/png-skill_frontend_design_logo";
    private static final String REPORT_ICON =
            "/webroot/decision/dora/config/image/file/png-skill_report_logo";
    private static final String CODE_ICON =
            "/webroot/decision/dora/config/image/file/png-skill_code_logo";
    private static final String ECHARTS_ICON =
            "/webroot/decision/dora/config/image/file/png-skill_echarts_logo";
    /**
     * Unlike the other texts, this is resolved once during class initialization and reused by
     * every build call. A later change in what getText returns for this key therefore never
     * reaches the prompt. The initialization order works because SYSTEM_PROMPT_KEY is a
     * compile-time constant. If getText threw here, the class would fail to initialize and every
     * later use of it would error.
     */
    private static final String SYSTEM_PROMPT =
            text(SYSTEM_PROMPT_KEY);

    /**
     * Together with the final class, the private constructor allows no instances and no
     * subclasses; only the static members are used.
     */
    private DoraSystemAgentDefinition() {
    }

    /**
     * Returns a new bean of type DORA with status PUBLISHED, shown in the workspace and at a
     * standalone URL. Datasources, knowledge spaces and BI entries each start as an empty, mutable
     * ArrayList. llmConfigId is stored as given with no check, so a null stays null.
     */
    public static AgentBean build(String llmConfigId) {
        // skillIds and skillConfigs come from two separate calls of buildSkillConfigs. Both keep
        // the declaration order, so index i of skillIds is the id of the skill at index i of
        // skillConfigs.
        return AgentBean.builder()
                .id(AGENT_ID)
                .name(text(DEFAULT_NAME_KEY))
                .description(text(DEFAULT_DESCRIPTION_KEY))
                .avatar("/assets/images/dora_agent_avatar.png")
                .welcomeMessage(text(WELCOME_MESSAGE_KEY))
                .sessionExperienceConfig(buildSessionExperienceConfig())
                .systemPrompt(SYSTEM_PROMPT)
                .skillIds(buildSkillIds())
                .skillConfigs(buildSkillConfigs())
                .datasourceIds(new ArrayList<>())
                .knowledgeSpaceIds(new ArrayList<>())
                .llmConfigId(llmConfigId)
                .agentType(AgentType.DORA)
                .agentStatus(AgentStatus.PUBLISHED)
                .publishToWorkspace(true)
                .publishToStandaloneUrl(true)
                .publishBIEntryIds(new ArrayList<>())
                .createdBy(SYSTEM_USER)
                .build();
    }

    /**
     * Turns on multi-turn chat and first-round recommendations, using the one category from
     * buildQuestionCategories.
     */
    private static AgentSessionExperienceConfig buildSessionExperienceConfig() {
        return AgentSessionExperienceConfig.builder()
                .multiTurnEnabled(true)
                .firstRoundRecommendationEnabled(true)
                .categories(buildQuestionCategories())
                .build();
    }

    private static List<AgentQuestionCategoryConfig> buildQuestionCategories() {
        // Arrays.asList gives fixed-size lists. The category list, with one entry, and its four
        // questions can have elements replaced, but add or remove throws
        // UnsupportedOperationException, unlike the ArrayList fields set in build.
        return Arrays.asList(
                AgentQuestionCategoryConfig.builder()
                        .id(RECOMMEND_CATEGORY_ID)
                        .name(text(RECOMMEND_CATEGORY_NAME_KEY))
                        .questions(Arrays.asList(
                                text("Fine-Plugin-ChatBI_Dora_System_Agent_Recommend_Question_1"),
                                text("Fine-Plugin-ChatBI_Dora_System_Agent_Recommend_Question_2"),
                                text("Fine-Plugin-ChatBI_Dora_System_Agent_Recommend_Question_3"),
                                text("Fine-Plugin-ChatBI_Dora_System_Agent_Recommend_Question_4")
                        ))
                        .build()
        );
    }

    /**
     * Builds the whole skill list, including all of its text lookups, and keeps only getId of
     * each, in order. With the 21 skills declared below, the result holds 21 ids, the first being
     * the newsletter skill's id.
     */
    private static List<String> buildSkillIds() {
        List<String> ids = new ArrayList<>();
        for (SkillBean skill : buildSkillConfigs()) {
            ids.add(skill.getId());
        }
        return ids;
    }

    /**
     * Public, so callers can get the skill set without building the agent. Each call creates new
     * SkillBean objects, repeats every text lookup and returns a fixed-size list. All 21 skills
     * are GENERAL, and all are COMPLETED except the data query skill, which is PENDING.
     */
    public static List<SkillBean> buildSkillConfigs() {
        return Arrays.asList(
                skill("95be7009-7021-481d-8edd-49518309a349",
                        text("Fine-Plugin-ChatBI_Dora_System_Agent_Skill_Newsletter_Name"),
                        text("Fine-Plugin-ChatBI_Dora_System_Agent_Skill_Newsletter_Description"),
                        DATA_QUERY_ICON,
                        SkillScenarioType.NEWSLETTER_GENERATION,
                        SkillConfigStatusType.COMPLETED),
                skill("f6bd1ef2-7338-40d5-ba94-d684328cbd51",
                        text("Fine-Plugin-ChatBI_Dora_System_Agent_Skill_Question_Guide_Name"),
                        text("Fine-Plugin-ChatBI_Dora_System_Agent_Skill_Question_Guide_Description"),
                        FRONTEND_ICON,
                        SkillScenarioType.QUESTION_GUIDE,
                        SkillConfigStatusType.COMPLETED),
                skill("29296a44-f030-4d35-b4b6-0313a4a198fc",
                        text("Fine-Plugin-ChatBI_Dora_System_Agent_Skill_Data_Analysis_Name"),
                        text("Fine-Plugin-ChatBI_Dora_System_Agent_Skill_Data_Analysis_Description"),
                        FRONTEND_ICON,
                        SkillScenarioType.DATA_ANALYSIS,
                        SkillConfigStatusType.COMPLETED),
                skill("d2aa80c6-77b5-4176-b152-b8f5ac01ee61",
                        text("Fine-Plugin-ChatBI_Dora_System_Agent_Skill_PPT_Generation_Name"),
                        text("Fine-Plugin-ChatBI_Dora_System_Agent_Skill_PPT_Generation_Description"),
                        DATA_QUERY_ICON,
                        SkillScenarioType.PPT_GENERATION,
                        SkillConfigStatusType.COMPLETED),
                skill("01752e20-7e26-4985-826c-f4e5c71063bc",
                        text("Fine-Plugin-ChatBI_Dora_System_Agent_Skill_Image_Generation_Name"),
                        text("Fine-Plugin-ChatBI_Dora_System_Agent_Skill_Image_Generation_Description"),
                        ECHARTS_ICON,
                        SkillScenarioType.IMAGE_GENERATION,
                        SkillConfigStatusType.COMPLETED),
                skill("afe9992f-8c07-4211-bb2d-9cd47bd2fb31",
                        text("Fine-Plugin-ChatBI_Dora_System_Agent_Skill_Data_Query_Name"),
                        text("Fine-Plugin-ChatBI_Dora_System_Agent_Skill_Data_Query_Description"),
                        DATA_QUERY_ICON,
                        SkillScenarioType.DATA_QUERY,
                        SkillConfigStatusType.PENDING),
                skill("68cfeee8-3cc1-4bef-ba08-6f0fe5ed39a2",
                        text("Fine-Plugin-ChatBI_Dora_System_Agent_Skill_Self_Improving_Agent_Name"),
                        text("Fine-Plugin-ChatBI_Dora_System_Agent_Skill_Self_Improving_Agent_Description"),
                        REPORT_ICON,
                        SkillScenarioType.SELF_IMPROVING_AGENT,
                        SkillConfigStatusType.COMPLETED),
                skill("9b1076c2-09a7-493b-a13a-7485cf3bee35",
                        text("Fine-Plugin-ChatBI_Dora_System_Agent_Skill_Bootstrap_Name"),
                        text("Fine-Plugin-ChatBI_Dora_System_Agent_Skill_Bootstrap_Description"),
                        CODE_ICON,
                        SkillScenarioType.BOOTSTRAP,
                        SkillConfigStatusType.COMPLETED),
                skill("0bc62a9f-c855-4893-80ee-1e8c54170468",
                        text("Fine-Plugin-ChatBI_Dora_System_Agent_Skill_Help_Name"),
                        text("Fine-Plugin-ChatBI_Dora_System_Agent_Skill_Help_Description"),
                        ECHARTS_ICON,
                        SkillScenarioType.HELP,
                        SkillConfigStatusType.COMPLETED),
                skill("087355ad-518f-4ee5-ad09-6f6e0def5de3",
                        text("Fine-Plugin-ChatBI_Dora_System_Agent_Skill_Skill_Vetter_Name"),
                        text("Fine-Plugin-ChatBI_Dora_System_Agent_Skill_Skill_Vetter_Description"),
                        ECHARTS_ICON,
                        SkillScenarioType.SKILL_VETTER,
                        SkillConfigStatusType.COMPLETED),
                skill("588d9ac4-5744-421e-80d2-cbceaf3044e3",
                        text("Fine-Plugin-ChatBI_Dora_System_Agent_Skill_Find_Skills_Name"),
                        text("Fine-Plugin-ChatBI_Dora_System_Agent_Skill_Find_Skills_Description"),
                        CODE_ICON,
                        SkillScenarioType.FIND_SKILLS,
                        SkillConfigStatusType.COMPLETED),
                skill("9041c878-881c-47e9-abe3-814a9b8776d6",
                        text("Fine-Plugin-ChatBI_Dora_System_Agent_Skill_Deep_Research_Name"),
                        text("Fine-Plugin-ChatBI_Dora_System_Agent_Skill_Deep_Research_Description"),
                        DATA_QUERY_ICON,
                        SkillScenarioType.DEEP_RESEARCH,
                        SkillConfigStatusType.COMPLETED),
                skill("2d2c73ea-ff70-44d8-a333-06ad3cc4d9a3",
                        text("Fine-Plugin-ChatBI_Dora_System_Agent_Skill_Code_Documentation_Name"),
                        text("Fine-Plugin-ChatBI_Dora_System_Agent_Skill_Code_Documentation_Description"),
                        ECHARTS_ICON,
                        SkillScenarioType.CODE_DOCUMENTATION,
                        SkillConfigStatusType.COMPLETED),
                skill("74687f65-275a-4fa7-a407-2cf6c0fd1592",
                        text("Fine-Plugin-ChatBI_Dora_System_Agent_Skill_Podcast_Generation_Name"),
                        text("Fine-Plugin-ChatBI_Dora_System_Agent_Skill_Podcast_Generation_Description"),
                        FRONTEND_ICON,
                        SkillScenarioType.PODCAST_GENERATION,
                        SkillConfigStatusType.COMPLETED),
                skill("9dbf982c-2056-4852-b31e-af9f1d13e090",
                        text("Fine-Plugin-ChatBI_Dora_System_Agent_Skill_Frontend_Design_Name"),
                        text("Fine-Plugin-ChatBI_Dora_System_Agent_Skill_Frontend_Design_Description"),
                        REPORT_ICON,
                        SkillScenarioType.FRONTEND_DESIGN,
                        SkillConfigStatusType.COMPLETED),
                skill("145915bf-ff31-4fa9-aedb-475385a5952b",
                        text("Fine-Plugin-ChatBI_Dora_System_Agent_Skill_Academic_Paper_Review_Name"),
                        text("Fine-Plugin-ChatBI_Dora_System_Agent_Skill_Academic_Paper_Review_Description"),
                        DATA_QUERY_ICON,
                        SkillScenarioType.ACADEMIC_PAPER_REVIEW,
                        SkillConfigStatusType.COMPLETED),
                skill("e0099092-f9bc-4300-8b27-b399065f070d",
                        text("Fine-Plugin-ChatBI_Dora_System_Agent_Skill_Skill_Creator_Name"),
                        text("Fine-Plugin-ChatBI_Dora_System_Agent_Skill_Skill_Creator_Description"),
                        CODE_ICON,
                        SkillScenarioType.SKILL_CREATOR,
                        SkillConfigStatusType.COMPLETED),
                skill("b086703b-c6ea-4078-b56b-d84b97315f1a",
                        text("Fine-Plugin-ChatBI_Dora_System_Agent_Skill_Presales_Demo_Agent_Name"),
                        text("Fine-Plugin-ChatBI_Dora_System_Agent_Skill_Presales_Demo_Agent_Description"),
                        REPORT_ICON,
                        SkillScenarioType.PRESALES_DEMO_AGENT,
                        SkillConfigStatusType.COMPLETED),
                skill("2d843861-fda6-4f39-8ee5-b0c5d150c3fb",
                        text("Fine-Plugin-ChatBI_Dora_System_Agent_Skill_Consulting_Analysis_Name"),
                        text("Fine-Plugin-ChatBI_Dora_System_Agent_Skill_Consulting_Analysis_Description"),
                        DATA_QUERY_ICON,
                        SkillScenarioType.CONSULTING_ANALYSIS,
                        SkillConfigStatusType.COMPLETED),
                skill("21235d32-db7e-4c33-a110-2e41d60ddc7e",
                        text("Fine-Plugin-ChatBI_Dora_System_Agent_Skill_Chart_Visualization_Name"),
                        text("Fine-Plugin-ChatBI_Dora_System_Agent_Skill_Chart_Visualization_Description"),
                        REPORT_ICON,
                        SkillScenarioType.CHART_VISUALIZATION,
                        SkillConfigStatusType.COMPLETED),
                skill("f4e6ccf7-0b5b-43ee-b161-8229506610ab",
                        text("Fine-Plugin-ChatBI_Dora_System_Agent_Skill_Surprise_Me_Name"),
                        text("Fine-Plugin-ChatBI_Dora_System_Agent_Skill_Surprise_Me_Description"),
                        REPORT_ICON,
                        SkillScenarioType.SURPRISE_ME,
                        SkillConfigStatusType.COMPLETED)
        );
    }

    /**
     * Every key in this class passes through here, so a missing key behaves however
     * DoraI18nUtils.getText handles it.
     */
    private static String text(String key) {
        return DoraI18nUtils.getText(key);
    }

    /**
     * Fills the fields shared by every bundled skill: type GENERAL, the scenario stored as
     * category, and explicit nulls for custom config, datasource ids, knowledge-space ids, creator
     * and creation time. As a result, these skills carry no data bindings or creation record of
     * their own.
     */
    private static SkillBean skill(String id,
                                   String name,
                                   String description,
                                   String icon,
                                   SkillScenarioType scenario,
                                   SkillConfigStatusType status) {
        return SkillBean.builder()
                .id(id)
                .name(name)
                .description(description)
                .icon(icon)
                .skillType(SkillType.GENERAL)
                .category(scenario)
                .skillCustomConfig(null)
                .skillStatus(status)
                .datasourceIds(null)
                .knowledgeSpaceIds(null)
                .createdBy(null)
                .createdAt(null)
                .build();
    }
}
