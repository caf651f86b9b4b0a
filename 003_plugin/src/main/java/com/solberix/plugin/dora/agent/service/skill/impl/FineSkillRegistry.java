/*
 * Serves skill lookups by delegating every call to the skill factory and holding no skill
 * instances itself. Blank ids and null configurations return null before the factory is reached.
 * The general skill list is the factory's locale-less template list.
 */
package com.solberix.plugin.dora.agent.service.skill.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.SkillBean;
import com.solberix.plugin.dora.agent.core.skill.Skill;
import com.solberix.plugin.dora.agent.core.skill.SkillRegistry;
import com.solberix.plugin.dora.agent.service.skill.SkillFactory;
import com.fr.stable.StringUtils;

import java.util.List;

@AutoBind
public class FineSkillRegistry implements SkillRegistry {

    /**
     * Resolved once when the registry is constructed, so the factory must already be bound by
     * then.
     */
    private final SkillFactory skillFactory = ConversationContext.getBean(SkillFactory.class);

    @Override
    public Skill getSkill(String skillId) {
        if (StringUtils.isEmpty(skillId)) {
            return null;
        }
        // The id is trimmed here and again inside the factory; both give the same result.
        return skillFactory.createSkill(skillId.trim());
    }

    @Override
    public Skill getSkill(SkillBean config) {
        if (config == null) {
            return null;
        }
        return skillFactory.createSkill(config);
    }

    @Override
    public List<SkillBean> getGeneralSkills() {
        // Uses the locale-less templates, so each creator picks its own default locale.
        return skillFactory.getGeneralTemplates();
    }
}
