/*
 * Persists and reads links between a principal (a type plus an id) and a role, which callers use
 * to find the roles a principal holds and the principals holding a role. Every public method
 * builds a QueryCondition from equality and IN restrictions. It takes the DAO from the context
 * handed to the accessor's query or DML action, and runs that action inside runQuery or runDml
 * under an operation label. Saving is an upsert keyed on principal type, principal id and role id
 * through buildPrincipalRoleCondition, so saving the same triple again updates the stored row
 * rather than adding another. Reads return only enabled rows; deletes ignore the enabled flag.
 */
package com.solberix.plugin.dora.auth.repository.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.dora.auth.dao.DoraPrincipalRoleBindingDAO;
import com.solberix.plugin.dora.auth.entity.DoraPrincipalRoleBindingEntity;
import com.solberix.plugin.dora.auth.enums.DoraPrincipalType;
import com.solberix.plugin.dora.auth.repository.DoraPrincipalRoleBindingRepo;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.stable.query.restriction.impl.InRestriction;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Holds no fields: each method fetches its DAO from the context of its own action, so calls share
 * no state in this class.
 */
@AutoBind
public class FineDoraPrincipalRoleBindingRepo extends AbstractDoraAuthRepo implements DoraPrincipalRoleBindingRepo {

    /**
     * 保存或更新单条主体角色绑定到数据库
     *
     * @param entity 主体角色绑定 DO，不能为 null
     */
    @Override
    public void save(DoraPrincipalRoleBindingEntity entity) {
        // All three key fields are needed because they form the lookup condition below; an entity
        // missing any of them is dropped silently, with no write and no error.
        if (entity == null || entity.getPrincipalType() == null || entity.getPrincipalId() == null || entity.getRoleId() == null) {
            return;
        }
        runDml("save-principal-role-binding", () -> ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
            DoraPrincipalRoleBindingDAO dao = context.getDAO(DoraPrincipalRoleBindingDAO.class);
            // The lookup uses the natural key rather than the entity's id, so an entity carrying a
            // fresh or different id still lands on the existing row for that principal and role.
            DoraPrincipalRoleBindingEntity existed = dao.findOne(buildPrincipalRoleCondition(
                    entity.getPrincipalType(),
                    entity.getPrincipalId(),
                    entity.getRoleId()
            ));
            // The caller's entity is mutated: its id is replaced by the stored row's id so update
            // targets that row; e.g. an entity with id "x" for a triple already stored under "y"
            // leaves this method with id "y".
            if (existed != null) {
                entity.setId(existed.getId());
                dao.update(entity);
            } else {
                // A new row keeps a caller-supplied id; only a null id is replaced by a random
                // UUID string, which the caller can then read from the entity.
                if (entity.getId() == null) {
                    entity.setId(UUID.randomUUID().toString());
                }
                dao.add(entity);
            }
            // The DML action has to return a value; save reports nothing, so null is returned.
            return null;
        }));
    }

    /**
     * 查询指定主体当前已启用的角色绑定
     *
     * @param principalType 主体类型，不能为 null
     * @param principalId   主体链接值，不能为 null
     * @return 匹配条件的主体角色绑定，未命中返回空列表
     */
    @Override
    public List<DoraPrincipalRoleBindingEntity> listEnabledByPrincipal(DoraPrincipalType principalType, String principalId) {
        return runQuery("list-enabled-role-bindings-by-principal", () -> ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
            DoraPrincipalRoleBindingDAO dao = context.getDAO(DoraPrincipalRoleBindingDAO.class);
            // Three equality restrictions must all match, so disabled bindings of the principal
            // are left out of the result.
            QueryCondition condition = new QueryConditionImpl()
                    .addRestriction(new EqRestriction("principalType", principalType))
                    .addRestriction(new EqRestriction("principalId", principalId))
                    .addRestriction(new EqRestriction("enabled", true));
            List<DoraPrincipalRoleBindingEntity> entities = dao.find(condition);
            // A null result from find becomes an empty list, so callers can iterate without a null
            // check.
            return entities != null ? entities : Collections.emptyList();
        }));
    }

    /**
     * 批量查询指定主体集合下当前已启用的角色绑定
     *
     * @param principalType 主体类型，不能为 null
     * @param principalIds  主体链接值集合，不能为空
     * @return 匹配条件的主体角色绑定，未命中返回空列表
     */
    @Override
    public List<DoraPrincipalRoleBindingEntity> listEnabledByPrincipals(DoraPrincipalType principalType, List<String> principalIds) {
        // A null type, null list or empty list returns an empty list before any database call,
        // instead of building an IN restriction with no values.
        if (principalType == null || principalIds == null || principalIds.isEmpty()) {
            return Collections.emptyList();
        }
        return runQuery("list-enabled-role-bindings-by-principals", () -> ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
            DoraPrincipalRoleBindingDAO dao = context.getDAO(DoraPrincipalRoleBindingDAO.class);
            // Copying the ids into a HashSet drops duplicates before the IN restriction; e.g.
            // ["u1", "u1", "u2"] becomes {u1, u2}, and each matching row still comes back once.
            QueryCondition condition = new QueryConditionImpl()
                    .addRestriction(new EqRestriction("principalType", principalType))
                    .addRestriction(new InRestriction("principalId", new HashSet<>(principalIds)))
                    .addRestriction(new EqRestriction("enabled", true));
            List<DoraPrincipalRoleBindingEntity> entities = dao.find(condition);
            return entities != null ? entities : Collections.emptyList();
        }));
    }

    /**
     * 按角色集合查询当前已启用的角色绑定
     *
     * @param roleIds 角色 ID 集合，不能为空
     * @return 匹配条件的主体角色绑定，未命中返回空列表
     */
    @Override
    public List<DoraPrincipalRoleBindingEntity> listEnabledByRoleIds(List<String> roleIds) {
        // A null or empty role list yields an empty list with no query.
        if (roleIds == null || roleIds.isEmpty()) {
            return Collections.emptyList();
        }
        return runQuery("list-enabled-role-bindings-by-role-ids", () -> ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
            DoraPrincipalRoleBindingDAO dao = context.getDAO(DoraPrincipalRoleBindingDAO.class);
            // There is no principal type restriction here, so enabled bindings of every principal
            // type come back for the given roles.
            QueryCondition condition = new QueryConditionImpl()
                    .addRestriction(new InRestriction("roleId", new HashSet<>(roleIds)))
                    .addRestriction(new EqRestriction("enabled", true));
            List<DoraPrincipalRoleBindingEntity> entities = dao.find(condition);
            return entities != null ? entities : Collections.emptyList();
        }));
    }

    /**
     * 按角色集合和指定主体类型查询当前已启用的角色绑定。
     *
     * @param principalType 主体类型，不能为 null
     * @param roleIds 角色 ID 集合，不能为空
     * @return 匹配条件的主体角色绑定，未命中返回空列表
     */
    @Override
    public List<DoraPrincipalRoleBindingEntity> listEnabledByPrincipalTypeAndRoleIds(DoraPrincipalType principalType, List<String> roleIds) {
        // A null type, null list or empty list yields an empty list without querying.
        if (principalType == null || roleIds == null || roleIds.isEmpty()) {
            return Collections.emptyList();
        }
        return runQuery("list-enabled-role-bindings-by-principal-type-and-role-ids", () -> ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
            DoraPrincipalRoleBindingDAO dao = context.getDAO(DoraPrincipalRoleBindingDAO.class);
            QueryCondition condition = new QueryConditionImpl()
                    .addRestriction(new EqRestriction("principalType", principalType))
                    .addRestriction(new InRestriction("roleId", new HashSet<>(roleIds)))
                    .addRestriction(new EqRestriction("enabled", true));
            List<DoraPrincipalRoleBindingEntity> entities = dao.find(condition);
            return entities != null ? entities : Collections.emptyList();
        }));
    }

    /**
     * 按角色集合和主体类型查询当前已启用绑定的主体链接值
     *
     * @param principalType 主体类型，不能为 null
     * @param roleIds 角色 ID 集合，不能为空
     * @return 已启用绑定的主体链接值，未命中返回空列表
     */
    @Override
    public List<String> listEnabledPrincipalIdsByPrincipalTypeAndRoleIds(DoraPrincipalType principalType, List<String> roleIds) {
        // Builds on listEnabledByPrincipalTypeAndRoleIds and keeps its empty-input short-circuit.
        // Null or whitespace-only ids are dropped, but kept ids are not trimmed. distinct keeps
        // the first occurrence in result order; e.g. rows for r1 with "u1", and for r2 with "u1"
        // and "  ", give ["u1"], so a principal bound to several roles appears once.
        return listEnabledByPrincipalTypeAndRoleIds(principalType, roleIds).stream()
                .map(entity -> entity.getPrincipalId())
                .filter(principalId -> principalId != null && !principalId.trim().isEmpty())
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * 删除指定主体关联的全部角色绑定
     *
     * @param principalType 主体类型，不能为 null
     * @param principalId   主体链接值，不能为 null
     */
    @Override
    public void deleteByPrincipal(DoraPrincipalType principalType, String principalId) {
        // Both parts of the principal are required; if either is null the call does nothing rather
        // than deleting under a wider condition.
        if (principalType == null || principalId == null) {
            return;
        }
        runDml("delete-role-bindings-by-principal", () -> ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
            DoraPrincipalRoleBindingDAO dao = context.getDAO(DoraPrincipalRoleBindingDAO.class);
            // Enabled is not part of the condition, so disabled bindings are removed along with
            // enabled ones.
            QueryCondition condition = new QueryConditionImpl()
                    .addRestriction(new EqRestriction("principalType", principalType))
                    .addRestriction(new EqRestriction("principalId", principalId));
            dao.remove(condition);
            return null;
        }));
    }

    /**
     * 删除角色对应的全部主体绑定
     *
     * @param roleId 角色 ID，不能为 null
     */
    @Override
    public void deleteByRoleId(String roleId) {
        // A null role id makes the call a no-op.
        if (roleId == null) {
            return;
        }
        runDml("delete-role-bindings-by-role-id", () -> ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
            DoraPrincipalRoleBindingDAO dao = context.getDAO(DoraPrincipalRoleBindingDAO.class);
            // Only the role id is matched, so this role's bindings to principals of every type are
            // removed.
            QueryCondition condition = new QueryConditionImpl()
                    .addRestriction(new EqRestriction("roleId", roleId));
            dao.remove(condition);
            return null;
        }));
    }

    /**
     * 删除指定主体下指定角色集合的全部绑定
     *
     * @param principalType 主体类型，不能为 null
     * @param principalId   主体链接值，不能为 null
     * @param roleIds       角色 ID 集合，不能为空
     */
    @Override
    public void deleteByPrincipalAndRoleIds(DoraPrincipalType principalType, String principalId, List<String> roleIds) {
        // An empty role list returns early, so this method never removes bindings without a role
        // restriction.
        if (principalType == null || principalId == null || roleIds == null || roleIds.isEmpty()) {
            return;
        }
        runDml("delete-role-bindings-by-principal-and-role-ids", () -> ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
            DoraPrincipalRoleBindingDAO dao = context.getDAO(DoraPrincipalRoleBindingDAO.class);
            // Removes only the listed roles for this principal; its other bindings, enabled or
            // not, stay. Role ids are deduplicated through a HashSet as in the queries.
            QueryCondition condition = new QueryConditionImpl()
                    .addRestriction(new EqRestriction("principalType", principalType))
                    .addRestriction(new EqRestriction("principalId", principalId))
                    .addRestriction(new InRestriction("roleId", new HashSet<>(roleIds)));
            dao.remove(condition);
            return null;
        }));
    }

    /**
     * 构造主体和角色唯一条件
     *
     * @param principalType 主体类型，不能为 null
     * @param principalId   主体链接值，不能为 null
     * @param roleId        角色 ID，不能为 null
     * @return 主体角色唯一查询条件
     */
    private QueryCondition buildPrincipalRoleCondition(DoraPrincipalType principalType, String principalId, String roleId) {
        // Equality on all three fields gives the condition save passes to findOne to locate the
        // single row for a principal and role.
        return new QueryConditionImpl()
                .addRestriction(new EqRestriction("principalType", principalType))
                .addRestriction(new EqRestriction("principalId", principalId))
                .addRestriction(new EqRestriction("roleId", roleId));
    }
}
