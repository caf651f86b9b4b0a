/*
 * Wraps a SkillBean and its resolved datasources as a CUSTOM skill. Id and config come straight
 * from the bean, and name and description fall back to localized defaults. Each description call
 * rebuilds the text through DataQuerySkillDescriptionBuilder, which also reads the datasources'
 * schemas.
 */
package com.solberix.plugin.dora.agent.service.skill.dataquery;

import com.solberix.plugin.dora.agent.bean.DatasourceBean;
import com.solberix.plugin.dora.agent.bean.SkillBean;
import com.solberix.plugin.dora.agent.bean.enums.SkillType;
import com.solberix.plugin.dora.agent.core.skill.AbstractSkill;
import com.solberix.plugin.dora.i18n.DoraI18nUtils;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 自定义 Skill 实现
 *
 * 从 SkillBean 配置构建，支持动态配置的名称、描述和数据源。
 * 
 * @see SkillBean
 */
public class DataQuerySkill extends AbstractSkill {

    private final SkillBean skillBean;
    private final List<DatasourceBean> datasources;

    /**
     * 创建自定义 Skill 实例
     * 
     * @param skillBean    Skill 配置
     * @param datasources  数据源列表
     */
    public DataQuerySkill(SkillBean skillBean, List<DatasourceBean> datasources) {
        this.skillBean = skillBean;
        // A null list becomes an empty immutable list, so getDatasources never returns null.
        this.datasources = datasources != null ? datasources : Collections.emptyList();
    }

    // ==================== Skill 接口实现 ====================

    @Override
    public String getId() {
        return skillBean.getId();
    }

    /**
     * Only a null name triggers the localized default; an empty configured name is returned as it
     * is.
     */
    @Override
    public String getName() {
        // 如果有配置的名称则使用，否则使用默认名称
        return skillBean.getName() != null ? skillBean.getName() :
                DoraI18nUtils.getText("Fine-Plugin-ChatBI_Dora_Data_Query_Skill_Name");
    }

    @Override
    public String getName(Locale locale) {
        // 如果有配置的名称则使用，否则使用默认名称
        return skillBean.getName() != null ? skillBean.getName() :
                DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Skill_Name");
    }

    /**
     * Falls back to the Locale.CHINA text rather than the default locale. It rebuilds the full
     * description on every call, so each call reads the schema cache for the bound datasources.
     */
    @Override
    public String getDescription() {
        String description = skillBean.getDescription() != null ? skillBean.getDescription() :
                DoraI18nUtils.getText(Locale.CHINA, "Fine-Plugin-ChatBI_Dora_Data_Query_Skill_Description");
        return DataQuerySkillDescriptionBuilder.build(description, datasources);
    }

    @Override
    public String getDescription(Locale locale) {
        // The business description uses the same null-only fallback as getName before the
        // datasource summary is added.
        String description = skillBean.getDescription() != null ? skillBean.getDescription() :
                DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Skill_Description");
        return DataQuerySkillDescriptionBuilder.build(description, datasources);
    }

    @Override
    public SkillType getSkillType() {
        return SkillType.CUSTOM;
    }

    @Override
    public SkillBean getConfig() {
        return skillBean;
    }

    /**
     * 获取配置的数据源列表
     * 
     * @return 数据源列表，可能为空
     */
    public List<DatasourceBean> getDatasources() {
        return datasources;
    }
}
