/*
 * Stores reachability entries that link one principal, given by type and id, to one agent, and
 * reads or deletes them by agent, by principal or by both. Each method builds a restriction-based
 * condition and gets the DAO from the context that the shared DB accessor passes in. It runs
 * inside runQuery or runDml, so failures are logged and rethrown unchecked. Writes are upserts on
 * the principal-type, principal-id and agent-id triple. Most methods treat a null key part as a
 * no-op or an empty result and skip the database.
 */
package com.solberix.plugin.dora.auth.repository.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.dora.auth.dao.DoraAgentReachabilityEntryDAO;
import com.solberix.plugin.dora.auth.entity.DoraAgentReachabilityEntryEntity;
import com.solberix.plugin.dora.auth.enums.DoraPrincipalType;
import com.solberix.plugin.dora.auth.repository.DoraAgentReachabilityEntryRepo;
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
 * Agent 可达性条目仓储。
 *
 * 按主体与 Agent 维护可达性条目的 CRUD。
 */
@AutoBind
public class FineDoraAgentReachabilityEntryRepo extends AbstractDoraAuthRepo implements DoraAgentReachabilityEntryRepo {

    @Override
    public void save(DoraAgentReachabilityEntryEntity entity) {
        // Plain save goes through the upsert, so saving an entity whose triple already exists
        // updates that row instead of adding another.
        saveOrUpdateByAgentAndPrincipal(entity);
    }

    @Override
    public void saveOrUpdateByAgentAndPrincipal(DoraAgentReachabilityEntryEntity entity) {
        // An entity that lacks any part of the triple is dropped silently, with no write, no log
        // and no exception.
        if (entity == null || entity.getPrincipalType() == null || entity.getPrincipalId() == null || entity.getAgentId() == null) {
            return;
        }
        runDml("save-agent-reachability-entry", () -> ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
            DoraAgentReachabilityEntryDAO dao = context.getDAO(DoraAgentReachabilityEntryDAO.class);
            // The lookup uses the same condition builder as the find and delete methods, so all of
            // them address the same row for a given triple.
            QueryCondition condition = buildAgentPrincipalCondition(entity.getPrincipalType(), entity.getPrincipalId(), entity.getAgentId());
            DoraAgentReachabilityEntryEntity existing = dao.findOne(condition);
            if (existing != null) {
                // The stored id is copied onto the caller's entity, which changes it in place, so
                // the update targets the existing row. Example: existing id "a1" and incoming id
                // "b2" give an entity with id "a1" after the call.
                entity.setId(existing.getId());
                dao.update(entity);
            } else {
                // A caller-supplied id is kept for an insert; a random UUID string is generated
                // only when none is set.
                if (entity.getId() == null) {
                    entity.setId(UUID.randomUUID().toString());
                }
                dao.add(entity);
            }
            // The DML callback returns a value, but nothing here uses it.
            return null;
        }));
    }

    @Override
    public Optional<DoraAgentReachabilityEntryEntity> findByAgentIdAndPrincipal(DoraPrincipalType principalType,
                                                                                String principalId,
                                                                                String agentId) {
        // A null part of the key returns an empty Optional without opening a query.
        if (principalType == null || principalId == null || agentId == null) {
            return Optional.empty();
        }
        return runQuery("find-agent-reachability-entry-by-agent-and-principal", () ->
                ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                    DoraAgentReachabilityEntryDAO dao = context.getDAO(DoraAgentReachabilityEntryDAO.class);
                    // A missing row becomes Optional.empty rather than null.
                    return Optional.ofNullable(dao.findOne(buildAgentPrincipalCondition(principalType, principalId, agentId)));
                })
        );
    }

    @Override
    public List<DoraAgentReachabilityEntryEntity> listByAgentId(String agentId) {
        return runQuery("list-agent-reachability-entry", () ->
                ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                    DoraAgentReachabilityEntryDAO dao = context.getDAO(DoraAgentReachabilityEntryDAO.class);
                    QueryCondition condition = new QueryConditionImpl()
                            .addRestriction(new EqRestriction("agentId", agentId));
                    List<DoraAgentReachabilityEntryEntity> hits = dao.find(condition);
                    // A null result from the DAO is turned into an empty list, so callers can
                    // iterate without a null check.
                    return hits != null ? hits : Collections.emptyList();
                })
        );
    }

    @Override
    public List<DoraAgentReachabilityEntryEntity> listByPrincipal(DoraPrincipalType principalType, String principalId) {
        if (principalType == null || principalId == null) {
            return Collections.emptyList();
        }
        return runQuery("list-agent-reachability-entry-by-principal", () ->
                ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                    DoraAgentReachabilityEntryDAO dao = context.getDAO(DoraAgentReachabilityEntryDAO.class);
                    QueryCondition condition = new QueryConditionImpl()
                            .addRestriction(new EqRestriction("principalType", principalType))
                            .addRestriction(new EqRestriction("principalId", principalId));
                    List<DoraAgentReachabilityEntryEntity> hits = dao.find(condition);
                    return hits != null ? hits : Collections.emptyList();
                })
        );
    }

    @Override
    public List<DoraAgentReachabilityEntryEntity> listByPrincipalAndAgentIds(DoraPrincipalType principalType,
                                                                             String principalId,
                                                                             List<String> agentIds) {
        // A null or empty agent list returns early, so the query never builds an IN restriction
        // over an empty set.
        if (principalType == null || principalId == null || agentIds == null || agentIds.isEmpty()) {
            return Collections.emptyList();
        }
        return runQuery("list-agent-reachability-entry-by-principal-and-agent-ids", () ->
                ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                    DoraAgentReachabilityEntryDAO dao = context.getDAO(DoraAgentReachabilityEntryDAO.class);
                    QueryCondition condition = new QueryConditionImpl()
                            .addRestriction(new EqRestriction("principalType", principalType))
                            .addRestriction(new EqRestriction("principalId", principalId))
                            .addRestriction(new InRestriction("agentId", new HashSet<>(agentIds)));
                    List<DoraAgentReachabilityEntryEntity> hits = dao.find(condition);
                    // A null result from the DAO becomes an empty list here too.
                    return hits != null ? hits : Collections.emptyList();
                })
        );
    }

    @Override
    public void deleteByAgentId(String agentId) {
        // A null agent id deletes nothing.
        if (agentId == null) {
            return;
        }
        runDml("delete-agent-reachability-entry", () -> ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
            DoraAgentReachabilityEntryDAO dao = context.getDAO(DoraAgentReachabilityEntryDAO.class);
            QueryCondition condition = new QueryConditionImpl()
                    .addRestriction(new EqRestriction("agentId", agentId));
            // Removes every entry for this agent, across all principals.
            dao.remove(condition);
            return null;
        }));
    }

    @Override
    public void deleteByAgentIdAndPrincipal(DoraPrincipalType principalType, String principalId, String agentId) {
        if (principalType == null || principalId == null || agentId == null) {
            return;
        }
        runDml("delete-agent-reachability-entry-by-agent-and-principal", () ->
                ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                    DoraAgentReachabilityEntryDAO dao = context.getDAO(DoraAgentReachabilityEntryDAO.class);
                    // Removes only the entries that match all three key parts, leaving the
                    // principal's other agents and the agent's other principals untouched.
                    dao.remove(buildAgentPrincipalCondition(principalType, principalId, agentId));
                    return null;
                }));
    }

    @Override
    public void deleteByPrincipal(DoraPrincipalType principalType, String principalId) {
        if (principalType == null || principalId == null) {
            return;
        }
        runDml("delete-agent-reachability-entry-by-principal", () ->
                ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                    DoraAgentReachabilityEntryDAO dao = context.getDAO(DoraAgentReachabilityEntryDAO.class);
                    QueryCondition condition = new QueryConditionImpl()
                            .addRestriction(new EqRestriction("principalType", principalType))
                            .addRestriction(new EqRestriction("principalId", principalId));
                    // Removes this principal's entries for every agent.
                    dao.remove(condition);
                    return null;
                }));
    }

    /**
     * 构造“主体 + Agent”联合查询条件。
     */
    private QueryCondition buildAgentPrincipalCondition(DoraPrincipalType principalType, String principalId, String agentId) {
        // Joins three equality restrictions into one condition, so a row must match the principal
        // type, principal id and agent id together.
        return new QueryConditionImpl()
                .addRestriction(new EqRestriction("principalType", principalType))
                .addRestriction(new EqRestriction("principalId", principalId))
                .addRestriction(new EqRestriction("agentId", agentId));
    }
}
