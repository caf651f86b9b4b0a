/*
 * Lists every feature of the plugin that a license can enable, each with a marker number, a locale
 * key, a feature category and a package type (basic or add-on). Each constant wraps its own
 * BaseFunctionPoint from the license library and forwards marker, locale key and support checks to
 * it. FineFunctionPointService filters the constants on category and package to build its
 * supported and unsupported lists.
 */
package com.solberix.plugin.dora.lic;

import com.solberix.plugin.dora.lic.enums.FunctionPointCategory;
import com.solberix.plugin.dora.lic.enums.PackageType;
import com.fr.license.exception.RegistEditionException;
import com.fr.license.function.BaseFunctionPoint;

/**
 * Declaration order matters, because the service streams values() in this order and its result
 * lists keep it; they are not sorted by marker. The markers of all 34 constants are distinct but
 * neither contiguous nor ascending. A new marker must therefore be checked against every existing
 * one, not just the line above.
 */
public enum DoraFunctionPoint {


    // ===== 一、快捷功能（16 标准 + 4 增值） =====

    SKILL_SUBJECT_DATA_QUERY(240, "Fine-Plugin-ChatBI_Dora_Builtin_Skill_Subject_Data_Query_Name", FunctionPointCategory.SKILL, PackageType.BASIC),
    SKILL_DATA_ANALYSIS(241, "Fine-Plugin-ChatBI_Dora_Builtin_Skill_Data_Analysis_Name", FunctionPointCategory.SKILL, PackageType.BASIC),
    SKILL_FR_REPORT(242, "Fine-Plugin-ChatBI_Dora_Builtin_Skill_Fine_Report_Name", FunctionPointCategory.SKILL, PackageType.BASIC),
    SKILL_DASHBOARD_SEARCH(243, "Fine-Plugin-ChatBI_Dora_Builtin_Skill_Dashboard_Search_Name", FunctionPointCategory.SKILL, PackageType.BASIC),
    SKILL_CHART_VISUALIZATION(244, "Fine-Plugin-ChatBI_Dora_Builtin_Skill_Chart_Visualization_Name", FunctionPointCategory.SKILL, PackageType.BASIC),
    SKILL_HTML_PAGE(246, "Fine-Plugin-ChatBI_Dora_Builtin_Skill_Frontend_Design_Name", FunctionPointCategory.SKILL, PackageType.BASIC),
    /**
     * Marker 276 is the highest one declared, yet it sits among the basic skills: grouping follows
     * the category and package arguments, never a marker range.
     */
    SKILL_PRESALES_DEMO_AGENT(276, "Fine-Plugin-ChatBI_Dora_Builtin_Skill_Presales_Demo_Agent_Name", FunctionPointCategory.SKILL, PackageType.BASIC),
    SKILL_CONSULTING_ANALYSIS(253, "Fine-Plugin-ChatBI_Dora_Builtin_Skill_Consulting_Analysis_Name", FunctionPointCategory.SKILL, PackageType.BASIC),
    SKILL_DEEP_RESEARCH(254, "Fine-Plugin-ChatBI_Dora_Builtin_Skill_Deep_Research_Name", FunctionPointCategory.SKILL, PackageType.BASIC),
    SKILL_NEWSLETTER(255, "Fine-Plugin-ChatBI_Dora_Builtin_Skill_Newsletter_Generation_Name", FunctionPointCategory.SKILL, PackageType.BASIC),
    SKILL_CREATIVE_INSPIRATION(256, "Fine-Plugin-ChatBI_Dora_Builtin_Skill_Surprise_Me_Name", FunctionPointCategory.SKILL, PackageType.BASIC),
    SKILL_CODE_DOC(257, "Fine-Plugin-ChatBI_Dora_Builtin_Skill_Code_Documentation_Name", FunctionPointCategory.SKILL, PackageType.BASIC),
    SKILL_WEB_DESIGN_REVIEW(258, "Fine-Plugin-ChatBI_Dora_Builtin_Skill_Web_Design_Guidelines_Name", FunctionPointCategory.SKILL, PackageType.BASIC),
    SKILL_HELP(259, "Fine-Plugin-ChatBI_Dora_Builtin_Skill_Help_Name", FunctionPointCategory.SKILL, PackageType.BASIC),
    SKILL_FIND_SKILLS(260, "Fine-Plugin-ChatBI_Dora_Builtin_Skill_Find_Skills_Name", FunctionPointCategory.SKILL, PackageType.BASIC),
    SKILL_SKILL_CREATOR(261, "Fine-Plugin-ChatBI_Dora_Builtin_Skill_Skill_Creator_Name", FunctionPointCategory.SKILL, PackageType.BASIC),
    /**
     * These four ADDON skills are left out of getBasicPackageStatus and appear only in the add-on
     * lists of the overall status.
     */
    SKILL_PPT_REPORT(247, "Fine-Plugin-ChatBI_Dora_Builtin_Skill_Ppt_Generation_Name", FunctionPointCategory.SKILL, PackageType.ADDON),
    SKILL_FIXED_REPORT(248, "Fine-Plugin-ChatBI_Dora_Builtin_Skill_Report_Generation_Name", FunctionPointCategory.SKILL, PackageType.ADDON),
    SKILL_PPTX_TEMPLATE(250, "Fine-Plugin-ChatBI_Dora_Builtin_Skill_Pptx_Template_Fill_Name", FunctionPointCategory.SKILL, PackageType.ADDON),
    SKILL_CONVERSATION_SUB(251, "Fine-Plugin-ChatBI_Dora_Builtin_Skill_Conversation_Subscription_Name", FunctionPointCategory.SKILL, PackageType.ADDON),

    // ===== 二、Agent 功能（6 标准 + 1 增值） =====
    AGENT_CREATION(262, "Fine-Plugin-ChatBI_Dora_Agent_Creation_Name", FunctionPointCategory.AGENT, PackageType.BASIC),
    AGENT_DATASOURCE_FRBI(263, "Fine-Plugin-ChatBI_Dora_Datasource_FRBI_Name", FunctionPointCategory.AGENT, PackageType.BASIC),
    AGENT_DATASOURCE_UPLOAD(264, "Fine-Plugin-ChatBI_Dora_Datasource_Upload_Name", FunctionPointCategory.AGENT, PackageType.BASIC),
    AGENT_KNOWLEDGE_CONFIG(265, "Fine-Plugin-ChatBI_Dora_Knowledge_Config_Name", FunctionPointCategory.AGENT, PackageType.BASIC),
    AGENT_LLM_CONFIG(266, "Fine-Plugin-ChatBI_Dora_LLM_Config_Name", FunctionPointCategory.AGENT, PackageType.BASIC),
    AGENT_MULTI_ROUND(267, "Fine-Plugin-ChatBI_Dora_Agent_Multi_Round_Name", FunctionPointCategory.AGENT, PackageType.BASIC),
    AGENT_CUSTOM_SKILLS(268, "Fine-Plugin-ChatBI_Dora_Agent_Custom_Skills_Name", FunctionPointCategory.AGENT, PackageType.ADDON),

    // ===== 三、系统管理功能（4 标准 + 2 增值） =====
    SYSTEM_USER_MANAGEMENT(270, "Fine-Plugin-ChatBI_Dora_System_User_Management_Name", FunctionPointCategory.SYSTEM, PackageType.BASIC),
    SYSTEM_PERMISSION(271, "Fine-Plugin-ChatBI_Dora_System_Permission_Management_Name", FunctionPointCategory.SYSTEM, PackageType.BASIC),
    SYSTEM_AGENT_SUPERVISION(272, "Fine-Plugin-ChatBI_Dora_System_Agent_Supervision_Name", FunctionPointCategory.SYSTEM, PackageType.BASIC),
    SYSTEM_IM_INTEGRATION(273, "Fine-Plugin-ChatBI_Dora_System_IM_Integration_Name", FunctionPointCategory.SYSTEM, PackageType.BASIC),
    SYSTEM_MCP_SERVER(274, "Fine-Plugin-ChatBI_Dora_System_MCP_Server_Name", FunctionPointCategory.SYSTEM, PackageType.ADDON),
    SYSTEM_OPENCLAW(275, "Fine-Plugin-ChatBI_Dora_System_OpenClaw_Name", FunctionPointCategory.SYSTEM, PackageType.ADDON),

    // ===== 四、数据推送 & 警报功能（1 增值） =====
    ALERT_SCHEDULED_TASK(252, "Fine-Plugin-ChatBI_Dora_Alert_Scheduled_Task_Name", FunctionPointCategory.DATA_PUSH_ALERT, PackageType.ADDON),
    /**
     * The lone semicolon ends the constant list so the fields and constructor can follow. Because
     * of the trailing comma style above, a constant can be appended without editing the previous
     * line.
     */
    ;

    /**
     * Built once per constant when the enum class loads, and used for every marker, locale key and
     * support query.
     */
    private final BaseFunctionPoint functionPoint;
    private final FunctionPointCategory category;
    private final PackageType packageType;

    /**
     * Marker and locale key go only into the BaseFunctionPoint, while category and package stay on
     * the enum for filtering.
     */
    DoraFunctionPoint(int marker, String localKey, FunctionPointCategory category, PackageType packageType) {
        this.functionPoint = new BaseFunctionPoint(marker, localKey);
        this.category = category;
        this.packageType = packageType;
    }

    public int getMarker() {
        return functionPoint.getMarker();
    }

    public String getLocaleKey() {
        return functionPoint.getLocaleKey();
    }

    /**
     * Asks the wrapped function point on every call; this enum caches nothing.
     */
    public boolean isSupport() {
        return functionPoint.isSupport();
    }

    /**
     * Unlike isSupport, reports through any RegistEditionException raised by the wrapped point,
     * which callers must handle or propagate.
     */
    public void checkSupport() throws RegistEditionException {
        functionPoint.checkSupport();
    }

    public FunctionPointCategory getCategory() {
        return category;
    }

    /**
     * Whatever package was given in the constant list; the service splits basic from add-on
     * results on this value alone.
     */
    public PackageType getPackageType() {
        return packageType;
    }
}
