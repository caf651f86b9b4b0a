/*
 * A skill backed by an optional SkillBean config. Each getter returns the bean's non-blank value
 * when there is one. Otherwise it falls back to a fixed id, localized i18n text or
 * SkillType.GENERAL. The no-arg name and description calls delegate to their Locale overloads with
 * Locale.CHINA. The description always ends with the localized built-in text, and the user's own
 * description comes first under a heading when one is set.
 */
package com.solberix.plugin.dora.agent.service.skill;

import com.solberix.plugin.dora.agent.bean.SkillBean;
import com.solberix.plugin.dora.agent.bean.enums.SkillType;
import com.solberix.plugin.dora.agent.core.skill.AbstractSkill;
import com.solberix.plugin.dora.i18n.DoraI18nUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.Locale;

public class ConversationSubscriptionSkill extends AbstractSkill {
    private final SkillBean skillBean;

    private static final String SKILL_ID = "conversation_subscription";

    public ConversationSubscriptionSkill(SkillBean skillBean) {
        this.skillBean = skillBean;
    }

    @Override
    public String getId() {
        // A null bean or a blank id both yield "conversation_subscription", the same id that the
        // creator's template uses.
        return this.skillBean != null && StringUtils.isNotBlank(this.skillBean.getId())
                ? this.skillBean.getId()
                : SKILL_ID;
    }

    @Override
    public String getName() {
        return getName(Locale.CHINA);
    }

    @Override
    public String getName(Locale locale) {
        return this.skillBean != null && StringUtils.isNotBlank(this.skillBean.getName())
                ? this.skillBean.getName()
                : DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Conversation_Subscription_Skill_Name");
    }

    @Override
    public String getDescription() {
        return getDescription(Locale.CHINA);
    }

    @Override
    public String getDescription(Locale locale) {
        String userDescription = this.skillBean != null ? this.skillBean.getDescription() : null;
        // Example: a user description "daily sales" gives the heading line, then "daily sales" and
        // a newline, then the localized default description.
        StringBuilder descriptionBuilder = new StringBuilder();
        if (!com.fr.stable.StringUtils.isEmpty(userDescription)) {
            descriptionBuilder.append("# 订阅技能描述\n")
                    .append(userDescription)
                    .append("\n");
        }
        descriptionBuilder.append(DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Conversation_Subscription_Skill_Description"));
        return descriptionBuilder.toString();
    }

    @Override
    public SkillType getSkillType() {
        return this.skillBean != null && this.skillBean.getSkillType() != null
                ? this.skillBean.getSkillType()
                : SkillType.GENERAL;
    }

    @Override
    public SkillBean getConfig() {
        // Returns the bean exactly as passed to the constructor, so it can be null.
        return this.skillBean;
    }
}
