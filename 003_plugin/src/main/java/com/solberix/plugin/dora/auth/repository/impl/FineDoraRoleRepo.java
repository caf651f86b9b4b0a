/*
 * Stores and reads role records through DoraRoleDAO. Each read or write runs inside a DB accessor
 * action, runDMLAction for writes and runQueryAction for reads, which is handed with a label to
 * the inherited runDml or runQuery. Role code acts as the lookup key: saving upserts by code, and
 * code lookups and deletes share buildRoleCodeCondition. List methods that take input return an
 * empty list at once on null or empty input, without opening an action, and turn a null DAO result
 * into an empty list.
 */
package com.solberix.plugin.dora.auth.repository.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.dora.auth.dao.DoraRoleDAO;
import com.solberix.plugin.dora.auth.entity.DoraRoleEntity;
import com.solberix.plugin.dora.auth.enums.DoraRoleType;
import com.solberix.plugin.dora.auth.repository.DoraRoleRepo;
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
 * Filters name the stored fields id, roleCode, roleType and enabled as string literals, so
 * renaming one of those entity fields means updating these strings too.
 */
@AutoBind
public class FineDoraRoleRepo extends AbstractDoraAuthRepo implements DoraRoleRepo {
    @Override
    public void save(DoraRoleEntity entity) {
        // Delegates to the code-based upsert, so saving a role whose code already exists updates
        // that row instead of adding a second one.
        saveOrUpdateByCode(entity);
    }

    @Override
    public void saveOrUpdateByCode(DoraRoleEntity entity) {
        // A null entity or a null code is ignored without error, since the code is the key the
        // upsert matches on.
        if (entity == null || entity.getRoleCode() == null) {
            return;
        }
        runDml("save-role", () -> ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
            DoraRoleDAO dao = context.getDAO(DoraRoleDAO.class);
            // The lookup and the write run in the same DML action, so a role found by code is
            // updated under its stored id: a caller entity with id x and code admin, stored as r1,
            // ends with id r1 before the update.
            DoraRoleEntity existing = dao.findOne(buildRoleCodeCondition(entity.getRoleCode()));
            if (existing != null) {
                entity.setId(existing.getId());
                dao.update(entity);
            } else {
                // A new role keeps an id the caller set, and otherwise gets a random UUID; either
                // way the id is written onto the passed entity object itself.
                if (entity.getId() == null) {
                    entity.setId(UUID.randomUUID().toString());
                }
                dao.add(entity);
            }
            return null;
        }));
    }

    @Override
    public Optional<DoraRoleEntity> findById(String id) {
        return runQuery("find-role-by-id", () -> ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
            DoraRoleDAO dao = context.getDAO(DoraRoleDAO.class);
            QueryCondition condition = new QueryConditionImpl().addRestriction(new EqRestriction("id", id));
            // No match gives an empty Optional instead of null.
            return Optional.ofNullable(dao.findOne(condition));
        }));
    }

    @Override
    public Optional<DoraRoleEntity> findByCode(String roleCode) {
        return runQuery("find-role-by-code", () -> ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
            DoraRoleDAO dao = context.getDAO(DoraRoleDAO.class);
            // Uses the same roleCode equality filter as the upsert and deleteByCode.
            return Optional.ofNullable(dao.findOne(buildRoleCodeCondition(roleCode)));
        }));
    }

    @Override
    public List<DoraRoleEntity> findByCodes(List<String> roleCodes) {
        if (roleCodes == null || roleCodes.isEmpty()) {
            return Collections.emptyList();
        }
        return runQuery("list-roles-by-codes", () -> ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
            DoraRoleDAO dao = context.getDAO(DoraRoleDAO.class);
            QueryCondition condition = new QueryConditionImpl()
                    .addRestriction(new InRestriction("roleCode", new HashSet<Object>(roleCodes)));
            List<DoraRoleEntity> hits = dao.find(condition);
            // A null DAO result becomes an immutable empty list, the same value the guard above
            // returns.
            return hits != null ? hits : Collections.emptyList();
        }));
    }

    @Override
    public List<DoraRoleEntity> findEnabledByCodes(List<String> roleCodes) {
        if (roleCodes == null || roleCodes.isEmpty()) {
            return Collections.emptyList();
        }
        return runQuery("list-enabled-roles-by-codes", () -> ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
            DoraRoleDAO dao = context.getDAO(DoraRoleDAO.class);
            // Adds an enabled = true restriction to the same code filter that findByCodes uses.
            QueryCondition condition = new QueryConditionImpl()
                    .addRestriction(new InRestriction("roleCode", new HashSet<Object>(roleCodes)))
                    .addRestriction(new EqRestriction("enabled", true));
            List<DoraRoleEntity> hits = dao.find(condition);
            return hits != null ? hits : Collections.emptyList();
        }));
    }

    @Override
    public List<DoraRoleEntity> listByRoleType(DoraRoleType roleType) {
        // A null type returns nothing rather than querying without a type filter.
        if (roleType == null) {
            return Collections.emptyList();
        }
        return runQuery("list-roles-by-type", () -> ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
            DoraRoleDAO dao = context.getDAO(DoraRoleDAO.class);
            QueryCondition condition = new QueryConditionImpl().addRestriction(new EqRestriction("roleType", roleType));
            List<DoraRoleEntity> hits = dao.find(condition);
            return hits != null ? hits : Collections.emptyList();
        }));
    }

    @Override
    public List<DoraRoleEntity> findAllEnabled() {
        // Takes no input, so there is no early return and only the enabled flag filters.
        return runQuery("list-enabled-roles", () -> ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
            DoraRoleDAO dao = context.getDAO(DoraRoleDAO.class);
            QueryCondition condition = new QueryConditionImpl().addRestriction(new EqRestriction("enabled", true));
            List<DoraRoleEntity> hits = dao.find(condition);
            return hits != null ? hits : Collections.emptyList();
        }));
    }

    @Override
    public List<DoraRoleEntity> listEnabledByRoleType(DoraRoleType roleType) {
        if (roleType == null) {
            return Collections.emptyList();
        }
        return runQuery("list-enabled-roles-by-type", () -> ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
            DoraRoleDAO dao = context.getDAO(DoraRoleDAO.class);
            QueryCondition condition = new QueryConditionImpl()
                    .addRestriction(new EqRestriction("roleType", roleType))
                    .addRestriction(new EqRestriction("enabled", true));
            List<DoraRoleEntity> hits = dao.find(condition);
            return hits != null ? hits : Collections.emptyList();
        }));
    }

    @Override
    public List<DoraRoleEntity> findByIds(List<String> roleIds) {
        if (roleIds == null || roleIds.isEmpty()) {
            return Collections.emptyList();
        }
        return runQuery("list-roles-by-ids", () -> ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
            DoraRoleDAO dao = context.getDAO(DoraRoleDAO.class);
            // Role ids are deduplicated through a HashSet the same way as codes in findByCodes.
            QueryCondition condition = new QueryConditionImpl()
                    .addRestriction(new InRestriction("id", new HashSet<Object>(roleIds)));
            List<DoraRoleEntity> hits = dao.find(condition);
            return hits != null ? hits : Collections.emptyList();
        }));
    }

    @Override
    public void deleteByCode(String roleCode) {
        // A null code is ignored rather than passed into a removal condition.
        if (roleCode == null) {
            return;
        }
        runDml("delete-role-by-code", () -> ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
            DoraRoleDAO dao = context.getDAO(DoraRoleDAO.class);
            // Removes by the same roleCode condition that the upsert's lookup uses.
            dao.remove(buildRoleCodeCondition(roleCode));
            return null;
        }));
    }

    /**
     * Shared by the upsert, findByCode and deleteByCode, so all three match a role on equality of
     * the roleCode field.
     */
    private QueryCondition buildRoleCodeCondition(String roleCode) {
        return new QueryConditionImpl().addRestriction(new EqRestriction("roleCode", roleCode));
    }
}
