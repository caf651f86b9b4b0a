/*
 * Builds Skill instances from a skill id or a configuration by picking a SkillCreator keyed on the
 * configuration's category. An id is trimmed and resolved to a configuration through SkillService.
 * An id with no stored configuration, or a category with no creator, yields null and an info log.
 * Creators are gathered from the context once at construction into a map keyed by scenario, which
 * also supplies each creator's default template for the template lists.
 */
package com.solberix.plugin.dora.agent.service.skill.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.SkillBean;
import com.solberix.plugin.dora.agent.bean.enums.SkillScenarioType;
import com.solberix.plugin.dora.agent.core.skill.Skill;
import com.solberix.plugin.dora.agent.service.skill.SkillFactory;
import com.solberix.plugin.dora.agent.service.skill.SkillService;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

@AutoBind
public class FineSkillFactory implements SkillFactory {

    private final SkillService skillService = ConversationContext.getBean(SkillService.class);

    /**
     * Collectors.toMap throws IllegalStateException when two creators report the same scenario,
     * which makes construction fail.
     */
    private final Map<SkillScenarioType, SkillCreator> creators =
        ConversationContext.getBeans(SkillCreator.class)
            .stream()
            .collect(Collectors.toMap(SkillCreator::getScenarioType, s -> s));

    @Override
    public Skill createSkill(String skillId) {
        if (StringUtils.isEmpty(skillId)) {
            return null;
        }
        // Trimming lets " x " and "x" resolve to the same stored configuration.
        String normalizedId = skillId.trim();
        SkillBean config = skillService.getSkillById(normalizedId);
        if (config == null) {
            FineLoggerFactory.getLogger().info(
                "[FineSkillFactory] Skill config not found in DB, skillId={}", normalizedId);
            return null;
        }
        return createSkillFromConfig(config);
    }

    @Override
    public Skill createSkill(SkillBean config) {
        if (config == null) {
            return null;
        }
        return createSkillFromConfig(config);
    }

    private Skill createSkillFromConfig(SkillBean config) {
        // The category is matched against each creator's getScenarioType, so a configuration whose
        // category has no creator cannot be built.
        SkillCreator creator = creators.get(config.getCategory());
        if (creator == null) {
            FineLoggerFactory.getLogger().info(
                "[FineSkillFactory] No creator registered for category={}", config.getCategory());
            return null;
        }
        return creator.create(config);
    }

    @Override
    public void registerCreator(SkillScenarioType scenarioType, SkillCreator creator) {
        if (scenarioType == null || creator == null) {
            return;
        }
        // A later registration for the same scenario replaces the earlier creator.
        creators.put(scenarioType, creator);
    }

    @Override
    public List<SkillBean> getGeneralTemplates() {
        // Template order follows the map's iteration, which this code does not fix; creators
        // returning null templates are left out.
        return creators.values()
            .stream()
            .map(SkillCreator::getTemplate)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }

    @Override
    public List<SkillBean> getGeneralTemplates(Locale locale) {
        return creators.values()
            .stream()
            .map(creator -> creator.getTemplate(locale))
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }
}
