/*
 * Wraps a stored SkillBean and its resolved datasources as an agent skill of type CUSTOM. The name
 * and description come from the bean. When the bean leaves them null they fall back to localized
 * default texts, and every description is passed with the datasources to
 * DataQuerySkillDescriptionBuilder. DataQueryContextLoader copies the datasource list into each
 * query context.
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
 * Data query Skill with Skill-owned config and datasources.
 */
public class DataQuerySkill extends AbstractSkill {
    
    private final SkillBean skillBean;
    private final List<DatasourceBean> datasources;

    public DataQuerySkill(SkillBean skillBean, List<DatasourceBean> datasources) {
        this.skillBean = skillBean;
        // A null list is replaced with an empty one, so getDatasources and the description builder
        // never receive null.
        this.datasources = datasources != null ? datasources : Collections.emptyList();
    }

    public List<String> getKnowledgeSpaceIds() {
        // This method checks for a null skillBean; getId, getName and getDescription read it
        // directly.
        return skillBean != null ? skillBean.getKnowledgeSpaceIds() : Collections.emptyList();
    }


    @Override
    public String getId() {
        return skillBean.getId();
    }

    @Override
    public String getName() {
        // getText is called here without a locale, whereas the no-argument getDescription pins its
        // fallback to Locale.CHINA.
        return skillBean.getName() != null ? skillBean.getName() :
                DoraI18nUtils.getText("Fine-Plugin-ChatBI_Dora_Data_Query_Skill_Name");
    }

    @Override
    public String getName(Locale locale) {
        return skillBean.getName() != null ? skillBean.getName() :
                DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Skill_Name");
    }

    @Override
    public String getDescription() {
        String description = skillBean.getDescription() != null ? skillBean.getDescription() :
                DoraI18nUtils.getText(Locale.CHINA, "Fine-Plugin-ChatBI_Dora_Data_Query_Skill_Description");
        // The datasources are passed on each call, so the description reflects the list held by
        // this instance.
        return DataQuerySkillDescriptionBuilder.build(description, datasources);
    }

    @Override
    public String getDescription(Locale locale) {
        String description = skillBean.getDescription() != null ? skillBean.getDescription() :
                DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Skill_Description");
        return DataQuerySkillDescriptionBuilder.build(description, datasources);
    }

    @Override
    public SkillType getSkillType() {
        // A skill built from the creator's template still reports CUSTOM, although that template
        // sets GENERAL.
        return SkillType.CUSTOM;
    }

    @Override
    public SkillBean getConfig() {
        return skillBean;
    }

    public List<DatasourceBean> getDatasources() {
        return datasources;
    }
}
