/*
 * Fetches the skill list from the FineAI service over HTTP and keeps only names the shared catalog
 * contains. Each kept entry becomes an AvailableSkillDTO with localized text and an icon chosen by
 * its category. Skills the license reports as unsupported are then removed. The response may carry
 * the array at top level or under "data". Display text and license checks share one table from a
 * normalized skill name to a resource key prefix, to which "_Name" or "_Desc" is appended. No
 * exception is caught here, so request or parse failures reach the caller.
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

@AutoBind
public class FineAISkillProvider implements AvailableSkillProvider {
    /**
     * Stored with a leading slash that buildUrl strips before joining.
     */
    private static final String SKILLS_PATH = "/api/skills";
    private static final String DEFAULT_ICON = "png-skill_code_logo";
    private static final String SKILL_I18N_PREFIX = "Fine-Plugin-ChatBI_Dora_Builtin_Skill_";
    /**
     * Built once at class load; its keys are lowercase, so every lookup passes the name through
     * normalizeSkillName first.
     */
    private static final Map<String, String> SKILL_I18N_KEYS = buildSkillI18nKeys();

    @Override
    public int getOrder() {
        // The lowest order among the providers shown, so the aggregating service reads this one
        // first and its entries win on duplicate keys.
        return 5;
    }

    @Override
    public List<AvailableSkillDTO> getAvailableSkills(Locale locale) {
        // A fresh request is sent on every call; nothing is cached.
        String response = HttpRequestUtil.get(buildUrl());
        JSONObject root = JSON.parseObject(response);
        JSONArray skills = resolveSkills(root);
        List<AvailableSkillDTO> result = new ArrayList<>();
        // A missing root or skills array returns an empty list straight away, without the license
        // lookups.
        if (skills == null) {
            return result;
        }
        for (int i = 0; i < skills.size(); i++) {
            JSONObject skill = skills.getJSONObject(i);
            AvailableSkillDTO dto = toAvailableSkillDTO(skill, locale);
            // A null result means the entry had no usable name or is absent from the catalog, and
            // it is skipped.
            if (dto != null) {
                result.add(dto);
            }
        }
        // License filtering runs after conversion because it matches on the DTO ids, which are the
        // trimmed names.
        return filterByLicense(result);
    }

    private String buildUrl() {
        // The base URL always comes from the China locale, whatever locale the caller passed.
        String baseUrl = FineAIConfigImpl.getInstance().getFineAIUrl(Locale.CHINA);
        // For a base B this gives "B/api/skills".
        return String.format("%s/%s", baseUrl, SKILLS_PATH.substring(1));
    }

    private JSONArray resolveSkills(JSONObject root) {
        if (root == null) {
            return null;
        }
        // A top-level "skills" array takes precedence; "data.skills" is read only when it is
        // absent.
        JSONArray skills = root.getJSONArray("skills");
        if (skills != null) {
            return skills;
        }
        JSONObject data = root.getJSONObject("data");
        return data == null ? null : data.getJSONArray("skills");
    }

    private AvailableSkillDTO toAvailableSkillDTO(JSONObject skill, Locale locale) {
        if (skill == null) {
            return null;
        }
        // Blank or missing names become null, which drops the entry.
        String name = trimToNull(skill.getString("name"));
        if (name == null) {
            return null;
        }
        if (!isIncludedSkill(name)) {
            return null;
        }
        // The category is resolved from both the name and the scenario just found, so the scenario
        // must be computed first.
        SkillScenarioType scenario = FineAIAvailableSkillCatalog.resolveScenario(name);
        SkillCategoryType category = FineAIAvailableSkillCatalog.resolveCategory(name, scenario);
        // A response "category" equal to "custom", ignoring case, makes the skill CUSTOM, editable
        // and deletable; any other value, or none, gives GENERAL and neither flag. Only an
        // explicit "enabled": false gives PENDING, while true or a missing field gives COMPLETED.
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
                .knowledgeSpaceIds(null)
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
        // For example " Data-Query " normalizes to "data-query", yielding the key
        // "Fine-Plugin-ChatBI_Dora_Builtin_Skill_Data_Query_Name". A name absent from the table is
        // shown as received.
        String keyPrefix = SKILL_I18N_KEYS.get(normalizeSkillName(skillName));
        if (keyPrefix == null) {
            return skillName;
        }
        return getI18nOrFallback(locale, keyPrefix + "_Name", skillName);
    }

    private String resolveDisplayDescription(Locale locale, String skillName, String fallback) {
        String keyPrefix = SKILL_I18N_KEYS.get(normalizeSkillName(skillName));
        if (keyPrefix == null) {
            // The fallback is the response's own description, trimmed, with null turned into an
            // empty string.
            return trimToEmpty(fallback);
        }
        return getI18nOrFallback(locale, keyPrefix + "_Desc", trimToEmpty(fallback));
    }

    private String getI18nOrFallback(Locale locale, String key, String fallback) {
        String text = DoraI18nUtils.getText(locale, key);
        // A blank result, or the key echoed back as its own text, counts as a missing translation.
        if (StringUtils.isBlank(text) || key.equals(text)) {
            return fallback;
        }
        return text;
    }

    private String resolveIcon(SkillScenarioType scenario) {
        return resolveIcon(FineAIAvailableSkillCatalog.resolveCategory(null, scenario));
    }

    /**
     * A null category gives the default icon, as do code capability, presales and any other value.
     */
    private String resolveIcon(SkillCategoryType category) {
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
                return DEFAULT_ICON;
            case CONVERSATION_INTERACTION:
                return "png-skill_conversation_subscription_logo";
            case PRESALES_SKILLS:
                return DEFAULT_ICON;
            default:
                return DEFAULT_ICON;
        }
    }

    /**
     * Returns null for null or whitespace-only input, otherwise the trimmed text.
     */
    private String trimToNull(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        return value.trim();
    }

    private String trimToEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    private String normalizeSkillName(String skillName) {
        // Locale.ROOT keeps lowercasing independent of the default locale, so table lookups match
        // on every platform.
        return skillName == null ? "" : skillName.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Maps lowercase hyphenated skill names to key prefixes; the same prefixes, plus "_Name", are
     * what filterByLicense compares with the license's locale keys.
     */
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
        keys.put("surprise-me", SKILL_I18N_PREFIX + "Surprise_Me");
        keys.put("help", SKILL_I18N_PREFIX + "Help");
        keys.put("question-guide", SKILL_I18N_PREFIX + "Question_Guide");
        keys.put("conversation-subscription", SKILL_I18N_PREFIX + "Conversation_Subscription");
        return keys;
    }

    /**
     * Gathers the locale keys of unsupported skill function points across every package type into
     * one set. A skill is thus removed if any package type reports it.
     */
    private List<AvailableSkillDTO> filterByLicense(List<AvailableSkillDTO> skills) {
        Set<String> unsupportedKeys = new HashSet<>();
        for (PackageType type : PackageType.values()) {
            // The service is looked up once per package type.
            CategoryPackageResult result = ConversationContext.getBean(FunctionPointService.class)
                    .getCategoryPackageResult(FunctionPointCategory.SKILL, type);
            for (DoraFunctionPoint fp : result.getUnsupported()) {
                unsupportedKeys.add(fp.getLocaleKey());
            }
        }
        List<AvailableSkillDTO> filtered = new ArrayList<>();
        for (AvailableSkillDTO skill : skills) {
            // Skills with no table entry have no key to compare and are always kept.
            String keyPrefix = SKILL_I18N_KEYS.get(normalizeSkillName(skill.getId()));
            // For example id "deep-research" maps to
            // "Fine-Plugin-ChatBI_Dora_Builtin_Skill_Deep_Research_Name"; if that key is in the
            // set, the skill is skipped.
            if (keyPrefix != null && unsupportedKeys.contains(keyPrefix + "_Name")) {
                continue;
            }
            filtered.add(skill);
        }
        return filtered;
    }
}
