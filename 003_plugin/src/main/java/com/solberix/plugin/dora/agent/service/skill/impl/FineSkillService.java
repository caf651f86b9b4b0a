/*
 * Manages stored skill definitions: it reads, creates, updates and deletes skills through
 * SkillRepo, and uses AgentSkillRepo and AgentRepo to find which agents link to a skill. Icons
 * pass through ImageReferenceHelper in two directions: to storage form on save and to response
 * form on every read. Saving also works out the skill's configuration status from its category and
 * datasource ids. A single skill cannot be deleted while any existing agent links to it; once
 * deletion is allowed, the icon attachment, the agent links and the skill row are removed in that
 * order.
 */
package com.solberix.plugin.dora.agent.service.skill.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.entity.agent.AgentEntity;
import com.solberix.plugin.conversation.entity.agent.AgentSkillEntity;
import com.solberix.plugin.conversation.repository.AgentRepo;
import com.solberix.plugin.conversation.repository.AgentSkillRepo;
import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.bean.SkillBean;
import com.solberix.plugin.dora.agent.bean.enums.SkillConfigStatusType;
import com.solberix.plugin.dora.agent.bean.enums.SkillScenarioType;
import com.solberix.plugin.dora.agent.entity.skill.SkillEntity;
import com.solberix.plugin.dora.agent.repository.SkillRepo;
import com.solberix.plugin.dora.agent.service.image.ImageReferenceHelper;
import com.solberix.plugin.dora.agent.service.skill.SkillService;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

@AutoBind
public class FineSkillService implements SkillService {

    private final SkillRepo skillRepo;
    private final AgentRepo agentRepo;
    private final AgentSkillRepo agentSkillRepo;

    /**
     * Resolves the three repositories from ConversationContext once, when the instance is built,
     * and keeps them for its lifetime.
     */
    public FineSkillService() {
        this.skillRepo = ConversationContext.getBean(SkillRepo.class);
        this.agentRepo = ConversationContext.getBean(AgentRepo.class);
        this.agentSkillRepo = ConversationContext.getBean(AgentSkillRepo.class);
    }

    @Override
    public SkillBean getSkillById(String id) {
        SkillEntity entity = skillRepo.findById(id);
        SkillBean bean = SkillBean.fromEntity(entity);
        // normalizeSkillIcon returns early on a null bean, so a null from fromEntity is returned
        // unchanged.
        normalizeSkillIcon(bean);
        return bean;
    }

    @Override
    public List<SkillBean> getAllSkills() {
        return skillRepo.findAll().stream()
                .map(entity -> {
                    SkillBean bean = SkillBean.fromEntity(entity);
                    normalizeSkillIcon(bean);
                    return bean;
                })
                .collect(Collectors.toList());
    }

    @Override
    public void saveSkill(SkillBean bean) {
        if (bean == null) {
            throw new IllegalArgumentException("Skill bean cannot be null");
        }
        // The previous record is looked up before any new id is assigned; a bean with an empty id
        // counts as new and has no previous record.
        SkillEntity existing = StringUtils.isEmpty(bean.getId()) ? null : skillRepo.findById(bean.getId());
        bean.setIcon(ImageReferenceHelper.normalizeForStorage(bean.getIcon(), "skill-icon-" + bean.getId()));
        // Status is recomputed on every save, so any status the caller set is overwritten.
        bean.setSkillStatus(resolveConfigStatus(bean));
        long now = System.currentTimeMillis();
        // Only new skills get a random UUID and a creation time; on updates createdAt is whatever
        // the bean already carries, while updatedAt is refreshed each time.
        if (StringUtils.isEmpty(bean.getId())) {
            bean.setId(UUID.randomUUID().toString());
            bean.setCreatedAt(now);
        }
        bean.setUpdatedAt(now);
        SkillEntity entity = bean.toEntity();
        // The old stored icon (null for a new skill) is paired with the icon being saved, and this
        // happens before the row is written.
        ImageReferenceHelper.removeStaleAttachment(existing == null ? null : existing.getIcon(), entity.getIcon());
        skillRepo.save(entity);
    }

    /**
     * Converts the icon to the form used in responses, the counterpart of normalizeForStorage in
     * saveSkill.
     */
    private void normalizeSkillIcon(SkillBean bean) {
        if (bean == null) {
            return;
        }
        bean.setIcon(ImageReferenceHelper.normalizeForResponse(bean.getIcon()));
    }

    @Override
    public String createSkill(SkillBean bean) {
        if (bean == null) {
            throw new IllegalArgumentException("Skill bean cannot be null");
        }
        // A preset id is rejected so that saveSkill takes its new-record branch and assigns a
        // fresh UUID and creation time.
        if (StringUtils.isNotEmpty(bean.getId())) {
            throw new IllegalArgumentException("Skill ID must be empty when creating");
        }
        saveSkill(bean);
        return bean.getId();
    }

    @Override
    public void deleteSkill(String id) {
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("Skill ID cannot be null or empty");
        }

        // Only links whose agent still exists count, because getAgentsUsingSkill skips ids
        // AgentRepo cannot find; two link rows to one agent count once, giving "in use by 1
        // agent(s)".
        List<AgentBean> usingAgents = getAgentsUsingSkill(id);
        if (!usingAgents.isEmpty()) {
            throw new IllegalStateException(
                    "Cannot delete skill that is in use by " + usingAgents.size() + " agent(s)");
        }

        SkillEntity existing = skillRepo.findById(id);

        // The icon is passed with a null replacement because the skill is being removed; for a
        // missing skill both arguments are null.
        ImageReferenceHelper.removeStaleAttachment(existing == null ? null : existing.getIcon(), null);
        // Link rows are cleared before the skill itself, including any that point to vanished
        // agents and so did not block the delete.
        agentSkillRepo.removeBySkillId(id);
        skillRepo.remove(id);
    }

    @Override
    public void deleteExclusiveSkills(List<String> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }

        // Drops null ids, empty ids and duplicates, e.g. [a, null, "", a, b] becomes [a, b]; if
        // nothing remains, no repository call is made.
        List<String> normalizedIds = ids.stream()
                .filter(id -> id != null && !id.isEmpty())
                .distinct()
                .collect(Collectors.toList());
        if (normalizedIds.isEmpty()) {
            return;
        }

        List<SkillEntity> existingSkills = skillRepo.findByIds(normalizedIds);
        for (SkillEntity existing : existingSkills) {
            ImageReferenceHelper.removeStaleAttachment(existing == null ? null : existing.getIcon(), null);
        }
        skillRepo.removeByIds(normalizedIds);
    }

    @Override
    public List<AgentBean> getAgentsUsingSkill(String skillId) {
        if (skillId == null || skillId.isEmpty()) {
            return Collections.emptyList();
        }
        try {
            List<AgentSkillEntity> agentSkillEntities = agentSkillRepo.findBySkillId(skillId);
            if (agentSkillEntities == null || agentSkillEntities.isEmpty()) {
                return Collections.emptyList();
            }

            // Several link rows may name the same agent, so ids are de-duplicated before each
            // agent is loaded.
            List<String> agentIds = agentSkillEntities.stream()
                    .map(AgentSkillEntity::getAgentId)
                    .distinct()
                    .collect(Collectors.toList());

            List<AgentBean> result = new ArrayList<>();
            for (String agentId : agentIds) {
                AgentEntity agentEntity = agentRepo.findById(agentId);
                if (agentEntity != null) {
                    // Each returned agent bean carries its full list of linked skill ids, not just
                    // the queried one.
                    List<String> skillIds = loadAgentSkills(agentId);
                    AgentBean bean = AgentBean.fromEntity(agentEntity, skillIds);
                    result.add(bean);
                }
            }
            return result;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get agents using skill failed, skillId={}", skillId, e);
            throw new RuntimeException("Failed to check skill usage, skillId=" + skillId, e);
        }
    }

    /**
     * Returns the non-empty skill ids linked to an agent; on any error it logs and returns an
     * empty list, so the agent is still reported, only without skill ids.
     */
    private List<String> loadAgentSkills(String agentId) {
        try {
            List<AgentSkillEntity> agentSkillEntities = agentSkillRepo.findByAgentId(agentId);
            if (agentSkillEntities == null || agentSkillEntities.isEmpty()) {
                return new ArrayList<>();
            }
            return agentSkillEntities.stream()
                    .map(AgentSkillEntity::getSkillId)
                    .filter(StringUtils::isNotEmpty)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Load agent skills failed, agentId={}", agentId, e);
            return new ArrayList<>();
        }
    }

    /**
     * DATA_QUERY skills are COMPLETED only when at least one datasource id is non-blank, e.g. ["
     * ", null] gives PENDING and ["ds1"] gives COMPLETED; every other category is COMPLETED.
     */
    private SkillConfigStatusType resolveConfigStatus(SkillBean bean) {
        if (!requiresDatasource(bean)) {
            return SkillConfigStatusType.COMPLETED;
        }
        return hasBoundDatasource(bean)
                ? SkillConfigStatusType.COMPLETED
                : SkillConfigStatusType.PENDING;
    }

    private boolean hasBoundDatasource(SkillBean bean) {
        return hasAnyValue(bean.getDatasourceIds());
    }

    private boolean requiresDatasource(SkillBean bean) {
        return bean != null && bean.getCategory() == SkillScenarioType.DATA_QUERY;
    }

    /**
     * An element counts only if it is non-null and its toString() is non-empty after trimming; a
     * null or empty collection gives false.
     */
    private boolean hasAnyValue(Collection<?> value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        for (Object item : value) {
            if (item != null && StringUtils.isNotEmpty(item.toString().trim())) {
                return true;
            }
        }
        return false;
    }
}
