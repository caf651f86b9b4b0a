/*
 * Keeps the links between roles and permissions: an upsert for one role and permission pair, a
 * lookup of all links for a set of roles, and bulk deletes by role or by permission. Every method
 * builds a QueryCondition, takes the DAO from the context of an accessor query or DML action, and
 * runs it inside runQuery or runDml under an operation label. save matches rows on role id and
 * permission id through buildRolePermissionCondition, not on the entity id.
 */
package com.solberix.plugin.dora.auth.repository.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.dora.auth.dao.DoraRolePermissionDAO;
import com.solberix.plugin.dora.auth.entity.DoraRolePermissionEntity;
import com.solberix.plugin.dora.auth.repository.DoraRolePermissionRepo;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.stable.query.restriction.impl.InRestriction;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

@AutoBind
public class FineDoraRolePermissionRepo extends AbstractDoraAuthRepo implements DoraRolePermissionRepo {

    /**
     * 保存或更新单条角色权限绑定到数据库
     *
     * @param entity 角色权限绑定 DO，不能为 null
     */
    @Override
    public void save(DoraRolePermissionEntity entity) {
        // Both halves of the pair key are needed for the lookup; without either, nothing is
        // written.
        if (entity == null || entity.getRoleId() == null || entity.getPermissionId() == null) {
            return;
        }
        runDml("save-role-permission", () -> ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
            DoraRolePermissionDAO dao = context.getDAO(DoraRolePermissionDAO.class);
            DoraRolePermissionEntity existed = dao.findOne(buildRolePermissionCondition(entity.getRoleId(), entity.getPermissionId()));
            // On a match the caller's entity takes the stored id, so update hits that row; e.g.
            // saving (r1, p1) with a null id when (r1, p1) is stored as "z" leaves the entity with
            // id "z".
            if (existed != null) {
                entity.setId(existed.getId());
                dao.update(entity);
            } else {
                // Only a new row gets a generated UUID, and only when the caller left the id null.
                if (entity.getId() == null) {
                    entity.setId(UUID.randomUUID().toString());
                }
                dao.add(entity);
            }
            return null;
        }));
    }

    /**
     * 按角色集合查询权限条目
     *
     * @param roleIds 角色 ID 集合，不能为空
     * @return 匹配条件的角色权限，未命中返回空列表
     */
    @Override
    public List<DoraRolePermissionEntity> findByRoleIds(List<String> roleIds) {
        // A null or empty role list returns an empty list before any query.
        if (roleIds == null || roleIds.isEmpty()) {
            return Collections.emptyList();
        }
        return runQuery("list-role-permissions-by-role-ids", () -> ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
            DoraRolePermissionDAO dao = context.getDAO(DoraRolePermissionDAO.class);
            // Role ids are deduplicated in a HashSet; there is no enabled restriction, so every
            // stored link for those roles is returned.
            QueryCondition condition = new QueryConditionImpl()
                    .addRestriction(new InRestriction("roleId", new HashSet<>(roleIds)));
            List<DoraRolePermissionEntity> entities = dao.find(condition);
            return entities != null ? entities : Collections.emptyList();
        }));
    }

    /**
     * 删除角色对应的全部权限绑定
     *
     * @param roleId 角色 ID，不能为 null
     */
    @Override
    public void deleteByRoleId(String roleId) {
        if (roleId == null) {
            return;
        }
        runDml("delete-role-permission-by-role-id", () -> ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
            DoraRolePermissionDAO dao = context.getDAO(DoraRolePermissionDAO.class);
            // Matches on role id alone, removing this role's links to every permission.
            QueryCondition condition = new QueryConditionImpl()
                    .addRestriction(new EqRestriction("roleId", roleId));
            dao.remove(condition);
            return null;
        }));
    }

    /**
     * 删除权限对应的全部角色绑定
     *
     * @param permissionId 权限 ID，不能为 null
     */
    @Override
    public void deleteByPermissionId(String permissionId) {
        if (permissionId == null) {
            return;
        }
        runDml("delete-role-permission-by-permission-id", () -> ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
            DoraRolePermissionDAO dao = context.getDAO(DoraRolePermissionDAO.class);
            // Matches on permission id alone, removing the links of every role to this permission.
            QueryCondition condition = new QueryConditionImpl()
                    .addRestriction(new EqRestriction("permissionId", permissionId));
            dao.remove(condition);
            return null;
        }));
    }

    /**
     * 构造角色和权限唯一条件
     *
     * @param roleId       角色 ID，不能为 null
     * @param permissionId 权限 ID，不能为 null
     * @return 角色权限唯一查询条件
     */
    private QueryCondition buildRolePermissionCondition(String roleId, String permissionId) {
        // Equality on both ids gives the pair condition that save passes to findOne.
        return new QueryConditionImpl()
                .addRestriction(new EqRestriction("roleId", roleId))
                .addRestriction(new EqRestriction("permissionId", permissionId));
    }
}
