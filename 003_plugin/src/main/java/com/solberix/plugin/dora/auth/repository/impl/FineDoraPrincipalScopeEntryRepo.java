/*
 * Stores and reads scope entries attached to a principal, identified by principal type and id and
 * optionally narrowed by a resource type. Each method builds an equality-only QueryCondition,
 * takes the DAO from the context of an accessor query or DML action, and wraps that action in
 * runQuery or runDml with an operation label. Saving is keyed on the entry's own id, so the caller
 * must supply the id before saving. No method here filters on an enabled flag.
 */
package com.solberix.plugin.dora.auth.repository.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.dora.auth.dao.DoraPrincipalScopeEntryDAO;
import com.solberix.plugin.dora.auth.entity.DoraPrincipalScopeEntryEntity;
import com.solberix.plugin.dora.auth.enums.DoraPrincipalType;
import com.solberix.plugin.dora.auth.repository.DoraPrincipalScopeEntryRepo;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;

import java.util.Collections;
import java.util.List;

@AutoBind
public class FineDoraPrincipalScopeEntryRepo extends AbstractDoraAuthRepo implements DoraPrincipalScopeEntryRepo {

    /**
     * 保存单条主体访问范围条目到数据库
     *
     * @param entity 主体访问范围条目 DO，不能为 null
     */
    @Override
    public void save(DoraPrincipalScopeEntryEntity entity) {
        // No id is generated here: an entity without one is dropped silently, so callers must
        // assign the id themselves.
        if (entity == null || entity.getId() == null) {
            return;
        }
        runDml("save-principal-scope-entry", () -> ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
            DoraPrincipalScopeEntryDAO dao = context.getDAO(DoraPrincipalScopeEntryDAO.class);
            // The existence check uses only the id, so two entries with the same principal and
            // resource type but different ids are kept as separate rows.
            QueryCondition condition = new QueryConditionImpl()
                    .addRestriction(new EqRestriction("id", entity.getId()));
            // A row with this id is updated from the entity; otherwise the entity is inserted with
            // the caller's id unchanged.
            if (dao.findOne(condition) != null) {
                dao.update(entity);
            } else {
                dao.add(entity);
            }
            return null;
        }));
    }

    /**
     * 查询指定主体的所有访问范围条目
     *
     * @param principalType 主体类型，不能为 null
     * @param principalId   主体链接值，不能为 null
     * @return 匹配条件的主体访问范围条目，未命中返回空列表
     */
    @Override
    public List<DoraPrincipalScopeEntryEntity> listByPrincipal(DoraPrincipalType principalType, String principalId) {
        // A null type or id returns an empty list with no query.
        if (principalType == null || principalId == null) {
            return Collections.emptyList();
        }
        return runQuery("list-principal-scope-entries-by-principal", () -> ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
            DoraPrincipalScopeEntryDAO dao = context.getDAO(DoraPrincipalScopeEntryDAO.class);
            // No resource type restriction, so entries of every resource type for the principal
            // are returned.
            QueryCondition condition = new QueryConditionImpl()
                    .addRestriction(new EqRestriction("principalType", principalType))
                    .addRestriction(new EqRestriction("principalId", principalId));
            List<DoraPrincipalScopeEntryEntity> entities = dao.find(condition);
            // A null result from find becomes an empty list.
            return entities != null ? entities : Collections.emptyList();
        }));
    }

    /**
     * 查询指定主体指定资源类型的访问范围条目
     *
     * @param principalType 主体类型，不能为 null
     * @param principalId   主体链接值，不能为 null
     * @param resourceType  资源类型，不能为 null
     * @return 匹配条件的主体访问范围条目，未命中返回空列表
     */
    @Override
    public List<DoraPrincipalScopeEntryEntity> listByPrincipalAndResourceType(DoraPrincipalType principalType, String principalId, String resourceType) {
        return runQuery("list-principal-scope-entries-by-principal", () -> ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
            DoraPrincipalScopeEntryDAO dao = context.getDAO(DoraPrincipalScopeEntryDAO.class);
            // Adds resourceType as a third equality restriction to the principal condition used by
            // listByPrincipal.
            QueryCondition condition = new QueryConditionImpl()
                    .addRestriction(new EqRestriction("principalType", principalType))
                    .addRestriction(new EqRestriction("principalId", principalId))
                    .addRestriction(new EqRestriction("resourceType", resourceType));
            List<DoraPrincipalScopeEntryEntity> entities = dao.find(condition);
            // A null result from find becomes an empty list.
            return entities != null ? entities : Collections.emptyList();
        }));
    }

    /**
     * 删除指定主体指定资源类型的访问范围条目
     *
     * @param principalType 主体类型，不能为 null
     * @param principalId   主体链接值，不能为 null
     * @param resourceType  资源类型，不能为 null
     */
    @Override
    public void deleteByPrincipalAndResourceType(DoraPrincipalType principalType, String principalId, String resourceType) {
        // All three keys are required, so a null resource type cannot widen the delete to every
        // entry of the principal.
        if (principalType == null || principalId == null || resourceType == null) {
            return;
        }
        runDml("delete-principal-scope-entry", () -> ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
            DoraPrincipalScopeEntryDAO dao = context.getDAO(DoraPrincipalScopeEntryDAO.class);
            QueryCondition condition = new QueryConditionImpl()
                    .addRestriction(new EqRestriction("principalType", principalType))
                    .addRestriction(new EqRestriction("principalId", principalId))
                    .addRestriction(new EqRestriction("resourceType", resourceType));
            // Removes every entry of that principal and resource type, whatever their ids.
            dao.remove(condition);
            return null;
        }));
    }

    /**
     * 删除指定主体关联的全部访问范围条目
     *
     * @param principalType 主体类型，不能为 null
     * @param principalId   主体链接值，不能为 null
     */
    @Override
    public void deleteByPrincipal(DoraPrincipalType principalType, String principalId) {
        if (principalType == null || principalId == null) {
            return;
        }
        // Removes the principal's entries of every resource type; deleteByPrincipalAndResourceType
        // is the narrower form.
        runDml("delete-principal-scope-entry-by-principal", () -> ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
            DoraPrincipalScopeEntryDAO dao = context.getDAO(DoraPrincipalScopeEntryDAO.class);
            QueryCondition condition = new QueryConditionImpl()
                    .addRestriction(new EqRestriction("principalType", principalType))
                    .addRestriction(new EqRestriction("principalId", principalId));
            dao.remove(condition);
            return null;
        }));
    }
}
