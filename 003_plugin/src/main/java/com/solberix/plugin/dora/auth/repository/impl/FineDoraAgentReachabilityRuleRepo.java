/*
 * Keeps agent reachability rules keyed by agentId alone. Writes are upserts that update the row
 * found for the agent or add a new one. Reads return one agent's rule, every rule, or the rules
 * for a set of agents. As in the other repositories, the DAO work runs inside the shared
 * accessor's query or DML action, wrapped by runQuery or runDml for logging and unchecked rethrow.
 */
package com.solberix.plugin.dora.auth.repository.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.dora.auth.dao.DoraAgentReachabilityRuleDAO;
import com.solberix.plugin.dora.auth.entity.DoraAgentReachabilityRuleEntity;
import com.solberix.plugin.dora.auth.repository.DoraAgentReachabilityRuleRepo;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.stable.query.restriction.impl.InRestriction;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Agent 可达性规则仓储。
 */
@AutoBind
public class FineDoraAgentReachabilityRuleRepo extends AbstractDoraAuthRepo implements DoraAgentReachabilityRuleRepo {

    @Override
    public void save(DoraAgentReachabilityRuleEntity entity) {
        // Plain save delegates to the agent-keyed upsert, so a second save for the same agent
        // updates its rule instead of inserting another.
        saveOrUpdateByAgentId(entity);
    }

    @Override
    public void saveOrUpdateByAgentId(DoraAgentReachabilityRuleEntity entity) {
        // A null entity or agent id returns without writing or reporting anything.
        if (entity == null || entity.getAgentId() == null) {
            return;
        }
        runDml("save-agent-reachability-rule", () ->
                ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                    DoraAgentReachabilityRuleDAO dao = context.getDAO(DoraAgentReachabilityRuleDAO.class);
                    // The existing rule is found by agentId only; the incoming entity's own id
                    // plays no part in the match.
                    DoraAgentReachabilityRuleEntity existing = dao.findOne(buildAgentCondition(entity.getAgentId()));
                    if (existing != null) {
                        // Copies the stored id onto the caller's entity, changing it in place, so
                        // update writes over the row already found for this agent.
                        entity.setId(existing.getId());
                        dao.update(entity);
                    } else {
                        // A new rule keeps an id the caller already set; otherwise it gets a
                        // random UUID string.
                        if (entity.getId() == null) {
                            entity.setId(UUID.randomUUID().toString());
                        }
                        dao.add(entity);
                    }
                    return null;
                })
        );
    }

    @Override
    public Optional<DoraAgentReachabilityRuleEntity> findByAgentId(String agentId) {
        return runQuery("find-agent-reachability-rule", () ->
                ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                    DoraAgentReachabilityRuleDAO dao = context.getDAO(DoraAgentReachabilityRuleDAO.class);
                    // ofNullable maps "no rule for this agent" to an empty Optional.
                    return Optional.ofNullable(dao.findOne(buildAgentCondition(agentId)));
                })
        );
    }

    @Override
    public List<DoraAgentReachabilityRuleEntity> listAll() {
        return runQuery("list-all-agent-reachability-rules", () ->
                ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                    DoraAgentReachabilityRuleDAO dao = context.getDAO(DoraAgentReachabilityRuleDAO.class);
                    // A condition with no restrictions matches every row, so this returns the
                    // whole rule table. A null result from the DAO becomes an empty list.
                    List<DoraAgentReachabilityRuleEntity> hits = dao.find(new QueryConditionImpl());
                    return hits != null ? hits : Collections.emptyList();
                })
        );
    }

    @Override
    public List<DoraAgentReachabilityRuleEntity> listByAgentIds(List<String> agentIds) {
        // A null or empty id list returns an empty list without querying.
        if (agentIds == null || agentIds.isEmpty()) {
            return Collections.emptyList();
        }
        return runQuery("list-agent-reachability-rule-by-agent-ids", () ->
                ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                    DoraAgentReachabilityRuleDAO dao = context.getDAO(DoraAgentReachabilityRuleDAO.class);
                    QueryCondition condition = new QueryConditionImpl()
                            .addRestriction(new InRestriction("agentId", new HashSet<>(agentIds)));
                    List<DoraAgentReachabilityRuleEntity> hits = dao.find(condition);
                    return hits != null ? hits : Collections.emptyList();
                })
        );
    }

    @Override
    public void deleteByAgentId(String agentId) {
        // A null agent id is a no-op.
        if (agentId == null) {
            return;
        }
        runDml("delete-agent-reachability-rule", () ->
                ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                    DoraAgentReachabilityRuleDAO dao = context.getDAO(DoraAgentReachabilityRuleDAO.class);
                    // Removes whatever rule rows match this agent id.
                    dao.remove(buildAgentCondition(agentId));
                    return null;
                }));
    }

    /**
     * Single equality restriction on agentId, shared by the upsert, the lookup and the delete, so
     * all three see the same row.
     */
    private QueryCondition buildAgentCondition(String agentId) {
        return new QueryConditionImpl()
                .addRestriction(new EqRestriction("agentId", agentId));
    }
}
