/*
 * Fetches the skill list from the FineAI service over HTTP and turns each entry whose name is in
 * FineAIAvailableSkillCatalog into an AvailableSkillDTO with a localized name, description, icon
 * and status. It then removes skills that any license package marks unsupported, and removes the
 * fine-report skill unless the visibility config allows it. getAvailableSkills drives the whole
 * flow: buildUrl, resolveSkills, toAvailableSkillDTO for each entry, filterByLicense, then
 * filterByVisibility. The static SKILL_I18N_KEYS map is keyed by trimmed, lowercased skill name
 * and is shared by the display-name, description and license lookups.
 */
package com.solberix.plugin.dora.agent.service.skill.impl;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.util.HttpRequestUtil;
import com.solberix.plugin.copilot.config.FineAIConfigImpl;
import com.solberix.plugin.dora.agent.bean.enums.SkillCategoryType;
import com.solberix.plugin.dora.agent.bean.enums.SkillConfigStatusType;
import com.solberix.plugin.dora.agent.bean.enums.SkillScenarioType;
import com.solberix.plugin.dora.agent.bean.enums.SkillType;
import com.solberix.plugin.dora.agent.service.dto.AvailableSkillDTO;
import com.solberix.plugin.dora.agent.service.skill.AvailableSkillProvider;
import com.solberix.plugin.dora.agent.service.skill.FineAIAvailableSkillCatalog;
import com.solberix.plugin.dora.agent.service.skill.config.SkillVisibilityConfig;
import com.solberix.plugin.dora.i18n.DoraI18nUtils;
import com.solberix.plugin.dora.lic.DoraFunctionPoint;
import com.solberix.plugin.dora.lic.FunctionPointService;
import com.solberix.plugin.dora.lic.bean.CategoryPackageResult;
import com.solberix.plugin.dora.lic.enums.FunctionPointCategory;
import com.solberix.plugin.dora.lic.enums.PackageType;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

@AutoBind
public class FineAISkillProvider implements AvailableSkillProvider {
    private static final String SKILLS_PATH = "/api/skills";
    private static final String FINE_REPORT_SKILL_ID = "fine-report";
    private static final String DEFAULT_ICON = "png-skill_code_logo";
    private static final String SKILL_I18N_PREFIX = "Fine-Plugin-ChatBI_Dora_Builtin_Skill_";
    /**
     * Maps a normalized skill name to an i18n key prefix; callers append "_Name" or "_Desc". A
     * skill missing from this map keeps its raw name and response description and is never dropped
     * by the license filter.
     */
    private static final Map<String, String> SKILL_I18N_KEYS = buildSkillI18nKeys();

    @Override
    public int getOrder() {
        return 5;
    }

    @Override
    public List<AvailableSkillDTO> getAvailableSkills(Locale locale) {
        // If the response parses to null, resolveSkills returns null and the method returns an
        // empty list.
        String responseStr = HttpRequestUtil.get(buildUrl());
        JSONObject response = JSON.parseObject(responseStr);
        JSONArray skills = resolveSkills(response);
        List<AvailableSkillDTO> result = new ArrayList<>();
        if (skills == null) {
            return result;
        }
        // Entries that are null, have a blank name or are not in the catalog come back as null
        // from toAvailableSkillDTO and are skipped.
        for (int i = 0; i < skills.size(); i++) {
            JSONObject skill = skills.getJSONObject(i);
            AvailableSkillDTO availableSkill = toAvailableSkillDTO(skill, locale);
            if (availableSkill != null) {
                result.add(availableSkill);
            }
        }
        // The license filter runs first, and the visibility filter then works on what is left.
        return filterByVisibility(filterByLicense(result));
    }

    private String buildUrl() {
        String baseUrl = FineAIConfigImpl.getInstance().getFineAIUrl(Locale.CHINA);
        // The format string already supplies the slash, so the leading one is stripped: base B
        // becomes "B/api/skills". The base URL is always taken for Locale.CHINA, whatever locale
        // the caller passed.
        return String.format("%s/%s", baseUrl, SKILLS_PATH.substring(1));
    }

    /**
     * Reads the skill list either from the top-level "skills" field or from "data.skills".
     */
    private JSONArray resolveSkills(JSONObject response) {
        if (response == null) {
            return null;
        }
        // The top-level "skills" array wins; "data.skills" is read only when the top-level one is
        // absent.
        JSONArray skills = response.getJSONArray("skills");
        if (skills != null) {
            return skills;
        }
        JSONObject data = response.getJSONObject("data");
        return data == null ? null : data.getJSONArray("skills");
    }

    private AvailableSkillDTO toAvailableSkillDTO(JSONObject skill, Locale locale) {
        if (skill == null) {
            return null;
        }
        // The trimmed name becomes the DTO id, and a blank or missing name drops the entry.
        String name = trimToNull(skill.getString("name"));
        if (name == null) {
            return null;
        }
        if (!isIncludedSkill(name)) {
            return null;
        }
        // The scenario is resolved first because category resolution takes it as input.
        SkillScenarioType scenario = FineAIAvailableSkillCatalog.resolveScenario(name);
        SkillCategoryType category = FineAIAvailableSkillCatalog.resolveCategory(name, scenario);
        // skillType, editable and deletable all depend on whether "category" equals "custom",
        // ignoring case. Status is PENDING only when "enabled" is explicitly false; a missing
        // "enabled" yields COMPLETED.
        return AvailableSkillDTO.builder()
                .id(name)
                .name(resolveDisplayName(locale, name))
                .description(resolveDisplayDescription(locale, name, skill.getString("description")))
                .icon(resolveIcon(category))
                .skillType("custom".equalsIgnoreCase(skill.getString("category")) ? SkillType.CUSTOM : SkillType.GENERAL)
                .skillScenario(scenario)
                .skillCategory(category)
                .skillCustomConfig(null)
                .skillStatus(Boolean.FALSE.equals(skill.getBoolean("enabled")) ? SkillConfigStatusType.PENDING : SkillConfigStatusType.COMPLETED)
                .datasourceIds(null)
                .recommendedScenarios(null)
                .createdBy(null)
                .createdAt(null)
                .updatedAt(null)
                .editable("custom".equalsIgnoreCase(skill.getString("category")))
                .deletable("custom".equalsIgnoreCase(skill.getString("category")))
                .build();
    }

    private boolean isIncludedSkill(String skillName) {
        return FineAIAvailableSkillCatalog.contains(skillName);
    }

    private String resolveDisplayName(Locale locale, String skillName) {
        // Lookup uses the normalized name, so " Data-Query" still finds the "data-query" prefix;
        // unmapped names are shown as they came.
        String keyPrefix = SKILL_I18N_KEYS.get(normalizeSkillName(skillName));
        if (keyPrefix == null) {
            return skillName;
        }
        return getI18nOrFallback(locale, keyPrefix + "_Name", skillName);
    }

    private String resolveDisplayDescription(Locale locale, String skillName, String fallback) {
        String keyPrefix = SKILL_I18N_KEYS.get(normalizeSkillName(skillName));
        // Unmapped skills use the response description trimmed, or "" when it is absent.
        if (keyPrefix == null) {
            return trimToEmpty(fallback);
        }
        // A mapped skill whose "_Desc" text is missing still falls back to the trimmed response
        // description.
        return getI18nOrFallback(locale, keyPrefix + "_Desc", trimToEmpty(fallback));
    }

    /**
     * Returns the translated text, or the fallback when the key is missing (blank or echoed back).
     */
    private String getI18nOrFallback(Locale locale, String key, String fallback) {
        String text = DoraI18nUtils.getText(locale, key);
        // A lookup that returns the key itself is treated like a blank one, so the raw key never
        // reaches the UI.
        if (StringUtils.isBlank(text) || key.equals(text)) {
            return fallback;
        }
        return text;
    }

    private String resolveIcon(SkillScenarioType scenario) {
        // Resolves the category from the scenario alone, with a null name, then maps that category
        // to an icon.
        return resolveIcon(FineAIAvailableSkillCatalog.resolveCategory(null, scenario));
    }

    private String resolveIcon(SkillCategoryType category) {
        // A null category gets the default icon.
        if (category == null) {
            return DEFAULT_ICON;
        }
        switch (category) {
            case DATA_QUERY_ANALYSIS:
                return "png-skill_data_query_logo";
            case DATA_VISUALIZATION:
                return "png-skill_echarts_logo";
            case REPORT_GENERATION:
                return "png-skill_report_logo";
            case CODE_CAPABILITY:
                return "png-skill_code_logo";
            case CONVERSATION_INTERACTION:
                return "png-skill_conversation_subscription_logo";
            // Presales skills share the code logo, and any category not listed falls to the
            // default.
            case PRESALES_SKILLS:
                return "png-skill_code_logo";
            default:
                return DEFAULT_ICON;
        }
    }

    private String trimToNull(String value) {
        // Blank names, whitespace only included, become null so the caller can drop the entry.
        if (StringUtils.isBlank(value)) {
            return null;
        }
        return value.trim();
    }

    private String trimToEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    private String normalizeSkillName(String skillName) {
        // Locale.ROOT keeps lowercasing the same on every server locale. A null name becomes "",
        // which matches no map key.
        return skillName == null ? "" : skillName.trim().toLowerCase(Locale.ROOT);
    }

    private static Map<String, String> buildSkillI18nKeys() {
        Map<String, String> keys = new HashMap<>();
        keys.put("find-skills", SKILL_I18N_PREFIX + "Find_Skills");
        keys.put("skill-vetter", SKILL_I18N_PREFIX + "Skill_Vetter");
        keys.put("skill-creator", SKILL_I18N_PREFIX + "Skill_Creator");
        keys.put("presales-demo-agent", SKILL_I18N_PREFIX + "Presales_Demo_Agent");
        keys.put("self-improving-agent", SKILL_I18N_PREFIX + "Self_Improving_Agent");
        keys.put("deep-research", SKILL_I18N_PREFIX + "Deep_Research");
        keys.put("consulting-analysis", SKILL_I18N_PREFIX + "Consulting_Analysis");
        keys.put("data-analysis", SKILL_I18N_PREFIX + "Data_Analysis");
        keys.put("data-attribution", SKILL_I18N_PREFIX + "Data_Attribution");
        keys.put("data-query", SKILL_I18N_PREFIX + "Data_Query");
        keys.put("subject-data-query", SKILL_I18N_PREFIX + "Subject_Data_Query");
        keys.put("dashboard-search", SKILL_I18N_PREFIX + "Dashboard_Search");
        keys.put("chart-visualization", SKILL_I18N_PREFIX + "Chart_Visualization");
        keys.put("frontend-visualization", SKILL_I18N_PREFIX + "Frontend_Visualization");
        keys.put("report-generation", SKILL_I18N_PREFIX + "Report_Generation");
        keys.put("fine-report", SKILL_I18N_PREFIX + "Fine_Report");
        keys.put("ppt-generation", SKILL_I18N_PREFIX + "Ppt_Generation");
        keys.put("pptx-template-fill", SKILL_I18N_PREFIX + "Pptx_Template_Fill");
        keys.put("html-template-report-generation", SKILL_I18N_PREFIX + "Html_Template_Report_Generation");
        keys.put("newsletter-generation", SKILL_I18N_PREFIX + "Newsletter_Generation");
        keys.put("code-documentation", SKILL_I18N_PREFIX + "Code_Documentation");
        keys.put("frontend-design", SKILL_I18N_PREFIX + "Frontend_Design");
        keys.put("web-design-guidelines", SKILL_I18N_PREFIX + "Web_Design_Guidelines");
        keys.put("web-access", SKILL_I18N_PREFIX + "Web_Access");
        keys.put("surprise-me", SKILL_I18N_PREFIX + "Surprise_Me");
        keys.put("help", SKILL_I18N_PREFIX + "Help");
        keys.put("question-guide", SKILL_I18N_PREFIX + "Question_Guide");
        keys.put("conversation-subscription", SKILL_I18N_PREFIX + "Conversation_Subscription");
        return keys;
    }

    /**
     * Drops skills whose name key is listed as unsupported in any license package.
     */
    private List<AvailableSkillDTO> filterByLicense(List<AvailableSkillDTO> skills) {
        Set<String> unsupportedKeys = new HashSet<>();
        // Queries every PackageType and unions their unsupported function points, so a skill
        // unsupported in any single package is removed.
        for (PackageType type : PackageType.values()) {
            CategoryPackageResult result = ConversationContext.getBean(FunctionPointService.class)
                    .getCategoryPackageResult(FunctionPointCategory.SKILL, type);
            for (DoraFunctionPoint fp : result.getUnsupported()) {
                unsupportedKeys.add(fp.getLocaleKey());
            }
        }
        List<AvailableSkillDTO> filtered = new ArrayList<>();
        for (AvailableSkillDTO skill : skills) {
            String keyPrefix = SKILL_I18N_KEYS.get(normalizeSkillName(skill.getId()));
            // Only the "_Name" key is compared against the function-point locale keys, and skills
            // with no prefix always pass.
            if (keyPrefix != null && unsupportedKeys.contains(keyPrefix + "_Name")) {
                continue;
            }
            filtered.add(skill);
        }
        return filtered;
    }

    private List<AvailableSkillDTO> filterByVisibility(List<AvailableSkillDTO> skills) {
        boolean showFineReportSkill = SkillVisibilityConfig.getInstance().isShowFineReportSkill();
        // When the flag is on, the list is returned unchanged.
        if (showFineReportSkill) {
            return skills;
        }
        return skills.stream()
                .filter(skill -> !FINE_REPORT_SKILL_ID.equals(FineAIAvailableSkillCatalog.normalizeSkillId(skill.getId())))
                .collect(Collectors.toList());
    }
}
