/*
 * Defines the dashboard search skill from a SkillBean. It takes its id and config from the bean
 * and builds its description from the bean. When the bean has no name, it uses a localized default
 * name. The constructor also stores a set of scoped entry ids.
 */
package com.solberix.plugin.dora.agent.service.skill.dashboardsearch;

import com.solberix.plugin.dora.agent.bean.SkillBean;
import com.solberix.plugin.dora.agent.core.skill.AbstractSkill;
import com.solberix.plugin.dora.i18n.DoraI18nUtils;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * 仪表板搜索技能
 */
public class DashboardSearchSkill extends AbstractSkill {

    public static final String DASHBOARD_SEARCH_CONTEXT_KEY = "dashboard_search_ctx";

    private final SkillBean skillBean;
    private final Set<String> scopedEntryIds;

    public DashboardSearchSkill(SkillBean skillBean, Set<String> scopedEntryIds) {
        this.skillBean = skillBean;
        // Copies into a LinkedHashSet, which keeps the caller's order and is not affected by later
        // changes to the caller's set; null becomes an empty set.
        this.scopedEntryIds = scopedEntryIds == null ? Collections.emptySet() : new LinkedHashSet<>(scopedEntryIds);
    }

    @Override
    public String getId() {
        return skillBean.getId();
    }

    @Override
    public String getName() {
        // When the bean has no name, the default name is always taken from the Chinese locale
        // text, whatever the user's locale.
        return skillBean.getName() != null ? skillBean.getName()
                : DoraI18nUtils.getText(Locale.CHINA, "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Skill_Name");
    }

    @Override
    public String getDescription() {
        return DashboardSearchSkillDescriptionBuilder.build(skillBean);
    }

    @Override
    public SkillBean getConfig() {
        return skillBean;
    }

}
