/*
 * Maintains the permission catalogue as an upsert keyed by permissionCode. Lookups run by id, by
 * code, by a set of ids, by the enabled flag and by permission type, and deletion runs by code.
 * Every method builds a restriction-based condition and runs its DAO call inside the shared DB
 * accessor through runQuery or runDml, so failures are logged with an action label and rethrown
 * unchecked. List results are never null.
 */
package com.solberix.plugin.dora.auth.repository.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.dora.auth.dao.DoraPermissionDAO;
import com.solberix.plugin.dora.auth.entity.DoraPermissionEntity;
import com.solberix.plugin.dora.auth.enums.DoraPermissionType;
import com.solberix.plugin.dora.auth.repository.DoraPermissionRepo;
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
 * 权限目录仓储。
 */
@AutoBind
public class FineDoraPermissionRepo extends AbstractDoraAuthRepo implements DoraPermissionRepo {

    @Override
    public void save(DoraPermissionEntity entity) {
        // Plain save is the same code-keyed upsert, so saving a permission whose code exists
        // updates it.
        saveOrUpdateByCode(entity);
    }

    @Override
    public void saveOrUpdateByCode(DoraPermissionEntity entity) {
        // A null entity or code is ignored silently, with no write and no error.
        if (entity == null || entity.getPermissionCode() == null) {
            return;
        }
        runDml("save-permission", () -> ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
            DoraPermissionDAO dao = context.getDAO(DoraPermissionDAO.class);
            // The match uses only permissionCode; an incoming id that differs from the stored one
            // does not cause a second row.
            DoraPermissionEntity existing = dao.findOne(buildPermissionCodeCondition(entity.getPermissionCode()));
            if (existing != null) {
                // The caller's entity takes the stored id in place, so update rewrites the
                // existing row. Example: stored id "p1" and incoming id null give an entity with
                // id "p1".
                entity.setId(existing.getId());
                dao.update(entity);
            } else {
                // On insert, a caller-set id is kept; a missing one is filled with a random UUID
                // string.
                if (entity.getId() == null) {
                    entity.setId(UUID.randomUUID().toString());
                }
                dao.add(entity);
            }
            return null;
        }));
    }

    @Override
    public Optional<DoraPermissionEntity> findById(String id) {
        return runQuery("find-permission-by-id", () ->
                ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                    DoraPermissionDAO dao = context.getDAO(DoraPermissionDAO.class);
                    // Looks up by the primary id field, unlike the code-based upsert key.
                    QueryCondition condition = new QueryConditionImpl()
                            .addRestriction(new EqRestriction("id", id));
                    return Optional.ofNullable(dao.findOne(condition));
                })
        );
    }

    @Override
    public Optional<DoraPermissionEntity> findByCode(String permissionCode) {
        return runQuery("find-permission-by-code", () ->
                ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                    DoraPermissionDAO dao = context.getDAO(DoraPermissionDAO.class);
                    return Optional.ofNullable(dao.findOne(buildPermissionCodeCondition(permissionCode)));
                })
        );
    }

    @Override
    public List<DoraPermissionEntity> findByIds(List<String> permissionIds) {
        // A null or empty id list yields an empty list and no query.
        if (permissionIds == null || permissionIds.isEmpty()) {
            return Collections.emptyList();
        }
        return runQuery("list-permissions-by-ids", () ->
                ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                    DoraPermissionDAO dao = context.getDAO(DoraPermissionDAO.class);
                    QueryCondition condition = new QueryConditionImpl()
                            .addRestriction(new InRestriction("id", new HashSet<>(permissionIds)));
                    List<DoraPermissionEntity> hits = dao.find(condition);
                    // A null result from the DAO becomes an empty list.
                    return hits != null ? hits : Collections.emptyList();
                })
        );
    }

    @Override
    public List<DoraPermissionEntity> findAllEnabled() {
        return runQuery("list-enabled-permissions", () ->
                ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                    DoraPermissionDAO dao = context.getDAO(DoraPermissionDAO.class);
                    QueryCondition condition = new QueryConditionImpl()
                            .addRestriction(new EqRestriction("enabled", true));
                    List<DoraPermissionEntity> hits = dao.find(condition);
                    return hits != null ? hits : Collections.emptyList();
                })
        );
    }

    @Override
    public List<DoraPermissionEntity> listByPermissionType(DoraPermissionType permissionType) {
        // A null type returns an empty list instead of querying.
        if (permissionType == null) {
            return Collections.emptyList();
        }
        return runQuery("list-permissions-by-type", () ->
                ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                    DoraPermissionDAO dao = context.getDAO(DoraPermissionDAO.class);
                    QueryCondition condition = new QueryConditionImpl()
                            .addRestriction(new EqRestriction("permissionType", permissionType));
                    List<DoraPermissionEntity> hits = dao.find(condition);
                    return hits != null ? hits : Collections.emptyList();
                })
        );
    }

    @Override
    public List<DoraPermissionEntity> listEnabledByPermissionType(DoraPermissionType permissionType) {
        // A null type returns an empty list here as well.
        if (permissionType == null) {
            return Collections.emptyList();
        }
        return runQuery("list-enabled-permissions-by-type", () ->
                ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                    DoraPermissionDAO dao = context.getDAO(DoraPermissionDAO.class);
                    // Both restrictions must hold: a permission of the given type that is disabled
                    // is left out.
                    QueryCondition condition = new QueryConditionImpl()
                            .addRestriction(new EqRestriction("permissionType", permissionType))
                            .addRestriction(new EqRestriction("enabled", true));
                    List<DoraPermissionEntity> hits = dao.find(condition);
                    return hits != null ? hits : Collections.emptyList();
                })
        );
    }

    @Override
    public void deleteByCode(String permissionCode) {
        // A null code deletes nothing.
        if (permissionCode == null) {
            return;
        }
        runDml("delete-permission-by-code", () ->
                ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                    DoraPermissionDAO dao = context.getDAO(DoraPermissionDAO.class);
                    // Deletes by code, the same key the upsert matches on.
                    dao.remove(buildPermissionCodeCondition(permissionCode));
                    return null;
                }));
    }

    /**
     * Single equality restriction on permissionCode, shared by the upsert, findByCode and
     * deleteByCode so they address the same row.
     */
    private QueryCondition buildPermissionCodeCondition(String permissionCode) {
        return new QueryConditionImpl()
                .addRestriction(new EqRestriction("permissionCode", permissionCode));
    }
}
