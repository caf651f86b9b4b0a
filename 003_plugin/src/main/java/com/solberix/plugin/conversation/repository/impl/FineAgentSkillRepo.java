/*
 * Keeps the links between agents and skills, each identified by the pair agentId and skillId,
 * through AgentSkillDAO inside the DB accessor's query and DML callbacks. Reads filter by agentId,
 * by skillId, or by both. Writes either upsert by the pair or delete by one side or both.
 * findExclusiveSkillIds loads the links for a set of skills and groups them in memory to find the
 * skills tied to exactly one given agent. Every database failure is logged and rethrown as a
 * RuntimeException.
 */
package com.solberix.plugin.conversation.repository.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.dao.agent.AgentSkillDAO;
import com.solberix.plugin.conversation.entity.agent.AgentSkillEntity;
import com.solberix.plugin.conversation.repository.AgentSkillRepo;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.stable.query.restriction.impl.InRestriction;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Agent-Skill 关联仓库实现
 */
@AutoBind
public class FineAgentSkillRepo implements AgentSkillRepo {

    @Override
    public List<AgentSkillEntity> findByAgentId(String agentId) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("agentId", agentId));
                List<AgentSkillEntity> entities = context.getDAO(AgentSkillDAO.class).find(condition);
                return entities != null ? entities : Collections.emptyList();
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find agent skills by agentId failed, agentId={}", agentId, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<AgentSkillEntity> findBySkillId(String skillId) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("skillId", skillId));
                List<AgentSkillEntity> entities = context.getDAO(AgentSkillDAO.class).find(condition);
                return entities != null ? entities : Collections.emptyList();
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find agent skills by skillId failed, skillId={}", skillId, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<String> findExclusiveSkillIds(String agentId, List<String> skillIds) {
        if (agentId == null || agentId.isEmpty() || skillIds == null || skillIds.isEmpty()) {
            return Collections.emptyList();
        }

        // Drops null and empty skill ids and removes duplicates, keeping input order; the result's
        // order follows this list.
        List<String> normalizedSkillIds = skillIds.stream()
                .filter(skillId -> skillId != null && !skillId.isEmpty())
                .distinct()
                .collect(Collectors.toList());
        if (normalizedSkillIds.isEmpty()) {
            return Collections.emptyList();
        }

        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new InRestriction("skillId", new LinkedHashSet<>(normalizedSkillIds)));
                List<AgentSkillEntity> entities = context.getDAO(AgentSkillDAO.class).find(condition);
                if (entities == null || entities.isEmpty()) {
                    return Collections.emptyList();
                }

                // Groups agent ids by skill id. Rows with a null entity, skillId or agentId are
                // skipped, and a set is used so repeated rows for the same pair count once.
                Map<String, Set<String>> skillAgentIds = new HashMap<>();
                for (AgentSkillEntity entity : entities) {
                    if (entity == null || entity.getSkillId() == null || entity.getAgentId() == null) {
                        continue;
                    }
                    skillAgentIds
                            .computeIfAbsent(entity.getSkillId(), key -> new HashSet<>())
                            .add(entity.getAgentId());
                }

                // A skill qualifies only when exactly one distinct agent is linked to it and that
                // agent is the given one. Example for agent A with input [s1, s2, s3]: s1 links
                // {A}, s2 links {A, B}, s3 has no links, so the result is [s1].
                return normalizedSkillIds.stream()
                        .filter(skillId -> {
                            Set<String> agentIds = skillAgentIds.get(skillId);
                            return agentIds != null
                                    && agentIds.size() == 1
                                    && agentIds.contains(agentId);
                        })
                        .collect(Collectors.toList());
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find exclusive skill ids failed, agentId={}", agentId, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public AgentSkillEntity findByAgentIdAndSkillId(String agentId, String skillId) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("agentId", agentId))
                        .addRestriction(new EqRestriction("skillId", skillId));
                return context.getDAO(AgentSkillDAO.class).findOne(condition);
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find agent skill by agentId and skillId failed, agentId={}, skillId={}", agentId, skillId, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void save(AgentSkillEntity entity) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                AgentSkillDAO dao = context.getDAO(AgentSkillDAO.class);

                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("agentId", entity.getAgentId()))
                        .addRestriction(new EqRestriction("skillId", entity.getSkillId()));
                AgentSkillEntity existing = dao.findOne(condition);

                if (existing != null) {
                    dao.update(entity);
                } else {
                    dao.add(entity);
                }
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Save agent skill failed, agentId={}, skillId={}", entity.getAgentId(), entity.getSkillId(), e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void batchSave(List<AgentSkillEntity> entities) {
        if (entities == null || entities.isEmpty()) {
            return;
        }

        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                AgentSkillDAO dao = context.getDAO(AgentSkillDAO.class);
                for (AgentSkillEntity entity : entities) {
                    QueryCondition condition = new QueryConditionImpl()
                            .addRestriction(new EqRestriction("agentId", entity.getAgentId()))
                            .addRestriction(new EqRestriction("skillId", entity.getSkillId()));
                    AgentSkillEntity existing = dao.findOne(condition);

                    if (existing != null) {
                        dao.update(entity);
                    } else {
                        dao.add(entity);
                    }
                }
                return null;
            });
        } catch (Exception e) {
            // A failure anywhere in the loop is reported as one batch failure, without saying
            // which entity failed.
            FineLoggerFactory.getLogger().error("Batch save agent skills failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void remove(String agentId, String skillId) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("agentId", agentId))
                        .addRestriction(new EqRestriction("skillId", skillId));
                context.getDAO(AgentSkillDAO.class).remove(condition);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove agent skill failed, agentId={}, skillId={}", agentId, skillId, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void removeByAgentIdAndSkillIds(String agentId, List<String> skillIds) {
        if (skillIds == null || skillIds.isEmpty()) {
            return;
        }
        // Sorting makes the deletes run in the same order for the same set of ids, whatever order
        // the caller passes.
        List<String> sortedSkillIds = skillIds.stream()
                .filter(skillId -> skillId != null && !skillId.isEmpty())
                .distinct()
                .sorted()
                .collect(Collectors.toList());
        if (sortedSkillIds.isEmpty()) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                AgentSkillDAO dao = context.getDAO(AgentSkillDAO.class);
                // One remove per skill id, each restricted to this agent, all inside the same DML
                // callback; other agents' links to these skills are left alone.
                for (String skillId : sortedSkillIds) {
                    QueryCondition condition = new QueryConditionImpl()
                            .addRestriction(new EqRestriction("agentId", agentId))
                            .addRestriction(new EqRestriction("skillId", skillId));
                    dao.remove(condition);
                }
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove agent skills by agentId and skillIds failed, agentId={}", agentId, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void removeByAgentId(String agentId) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("agentId", agentId));
                context.getDAO(AgentSkillDAO.class).remove(condition);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove agent skills by agentId failed, agentId={}", agentId, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void removeBySkillId(String skillId) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("skillId", skillId));
                context.getDAO(AgentSkillDAO.class).remove(condition);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove agent skills by skillId failed, skillId={}", skillId, e);
            throw new RuntimeException(e);
        }
    }
}
