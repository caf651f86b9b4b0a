/*
 * Marked @AutoBind, this is the SkillFactory creator for the CONVERSATION_SUBSCRIPTION scenario.
 * Its template is a GENERAL skill with the fixed id and a localized name and description, grouped
 * under conversation interaction. create wraps whatever SkillBean it receives, template or not, in
 * a ConversationSubscriptionSkill.
 */
package com.solberix.plugin.dora.agent.service.skill;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.dora.agent.bean.SkillBean;
import com.solberix.plugin.dora.agent.bean.enums.SkillCategoryType;
import com.solberix.plugin.dora.agent.bean.enums.SkillScenarioType;
import com.solberix.plugin.dora.agent.bean.enums.SkillType;
import com.solberix.plugin.dora.agent.core.skill.Skill;
import com.solberix.plugin.dora.i18n.DoraI18nUtils;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

@AutoBind
public class ConversationSubscriptionSkillCreator implements SkillFactory.SkillCreator {
    @Override
    public SkillScenarioType getScenarioType() {
        return SkillScenarioType.CONVERSATION_SUBSCRIPTION;
    }

    @Override
    public SkillBean getTemplate() {
        // This overrides the interface default, which returns null, so this creator does supply a
        // template; the form without a locale uses Locale.CHINA.
        return getTemplate(Locale.CHINA);
    }

    @Override
    public SkillBean getTemplate(@NotNull Locale locale) {
        // The id must stay equal to the skill's own fallback id so that a skill built from this
        // template and one built from a null config report the same id.
        return SkillBean.builder()
                .id("conversation_subscription")
                .name(DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Conversation_Subscription_Skill_Name"))
                .description(DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Conversation_Subscription_Skill_Description"))
                .skillType(SkillType.GENERAL)
                .category(SkillScenarioType.CONVERSATION_SUBSCRIPTION)
                .skillCategory(SkillCategoryType.CONVERSATION_INTERACTION)
                .build();
    }

    @Override
    public Skill create(SkillBean config) {
        return new ConversationSubscriptionSkill(config);
    }
}
