/*
 * Merges the skill lists of every bound AvailableSkillProvider into one list. Providers are asked
 * in ascending getOrder, and only the first entry seen for each dedup key is kept, so lower-order
 * providers win. A provider that returns null or throws adds nothing further, and the remaining
 * providers still run. The result keeps the order of first appearance.
 */
package com.solberix.plugin.dora.agent.service.skill.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.service.dto.AvailableSkillDTO;
import com.solberix.plugin.dora.agent.service.skill.AvailableSkillProvider;
import com.solberix.plugin.dora.agent.service.skill.AvailableSkillService;
import com.fr.log.FineLoggerFactory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@AutoBind
public class FineAvailableSkillService implements AvailableSkillService {

    private final List<AvailableSkillProvider> providers;

    /**
     * The provider list is fixed at construction, so providers bound later are not seen. List.sort
     * is stable, so equal orders keep the order getBeans returned.
     */
    public FineAvailableSkillService() {
        List<AvailableSkillProvider> all = new ArrayList<>(
                ConversationContext.getBeans(AvailableSkillProvider.class));
        all.sort(Comparator.comparingInt(AvailableSkillProvider::getOrder));
        this.providers = all;
    }

    @Override
    public List<AvailableSkillDTO> getAvailableSkills(Locale locale) {
        // LinkedHashMap keeps entries in insertion order, which is the order of the returned list.
        Map<String, AvailableSkillDTO> result = new LinkedHashMap<>();
        for (AvailableSkillProvider provider : providers) {
            try {
                List<AvailableSkillDTO> skills = provider.getAvailableSkills(locale);
                if (skills == null) {
                    continue;
                }
                for (AvailableSkillDTO skill : skills) {
                    if (skill == null) {
                        continue;
                    }
                    String key = buildDeduplicateKey(skill);
                    if (!result.containsKey(key)) {
                        result.put(key, skill);
                    }
                }
            } catch (Exception e) {
                // Entries a provider contributed before it threw stay in the result.
                FineLoggerFactory.getLogger().error("Failed to load skills", e);
            }
        }
        return new ArrayList<>(result.values());
    }

    /**
     * Chooses the id, then the scenario, then the name as the key. The prefixes keep the kinds
     * apart, so id "help" gives "id:help" and never collides with name "help", which gives
     * "name:help".
     */
    private String buildDeduplicateKey(AvailableSkillDTO skill) {
        if (skill.getId() != null) {
            return "id:" + skill.getId();
        }
        if (skill.getSkillScenario() != null) {
            return "scenario:" + skill.getSkillScenario().name();
        }
        return "name:" + skill.getName();
    }
}
