/*
 * Feeds user-defined skills into the aggregated list by asking the custom skill service for the
 * fixed type "COMMON_CUSTOM_SKILL"; the locale argument is not used.
 */
package com.solberix.plugin.dora.agent.service.skill.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.service.dto.AvailableSkillDTO;
import com.solberix.plugin.dora.agent.service.skill.AvailableSkillProvider;
import com.solberix.plugin.dora.agent.service.skill.custom.SkillCustomService;

import java.util.List;
import java.util.Locale;

@AutoBind
public class CustomSkillProvider implements AvailableSkillProvider {

    /**
     * Fetched from the context on each call rather than held in a field.
     */
    private SkillCustomService skillCustomService() {
        return ConversationContext.getBean(SkillCustomService.class);
    }

    @Override
    public int getOrder() {
        // Runs after providers with a lower order such as 5, so an entry here is dropped when an
        // earlier provider already gave the same dedup key.
        return 20;
    }

    @Override
    public List<AvailableSkillDTO> getAvailableSkills(Locale locale) {
        return skillCustomService().list("COMMON_CUSTOM_SKILL");
    }
}
