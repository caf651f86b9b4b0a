/*
 * Stores and reads resource library preview records through the conversation database accessor,
 * fetching a ResourceLibraryPreviewDAO from the accessor context inside a DML or query action on
 * every call. save is an upsert keyed by id. The lookups filter by file id alone, or by file id
 * together with preview type. removeByFileId deletes every preview that matches a file id. Blank
 * keys return early without touching the database, and any exception from the accessor is logged
 * with the keys involved and rethrown wrapped in a RuntimeException.
 */
package com.solberix.plugin.dora.agent.repository.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.dora.agent.bean.library.ResourceLibraryPreviewBean;
import com.solberix.plugin.dora.agent.dao.library.ResourceLibraryPreviewDAO;
import com.solberix.plugin.dora.agent.entity.library.ResourceLibraryPreviewEntity;
import com.solberix.plugin.dora.agent.repository.ResourceLibraryPreviewRepo;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 资料库预览持久化实现。
 */
@AutoBind
public class FineResourceLibraryPreviewRepo implements ResourceLibraryPreviewRepo {

    /**
     * Inserts the preview when no row has its id and updates the row otherwise, so repeated saves
     * with the same id leave one row holding the latest values.
     */
    @Override
    public void save(ResourceLibraryPreviewBean previewBean) {
        // A null bean or a blank id (null, "" or whitespace such as "  ") is ignored silently:
        // nothing is written and no error is raised.
        if (previewBean == null || StringUtils.isBlank(previewBean.getId())) {
            return;
        }
        // The entity is built once, outside the action, and both the lookup by id and the write
        // below use it.
        final ResourceLibraryPreviewEntity entity = ResourceLibraryPreviewBean.toEntity(previewBean);
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                ResourceLibraryPreviewDAO previewDAO = (ResourceLibraryPreviewDAO)
                        context.getDAO(ResourceLibraryPreviewDAO.class);
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("id", entity.getId()));
                // The existence check and the add or update run inside the same DML action
                // callback.
                ResourceLibraryPreviewEntity existing = previewDAO.findOne(condition);
                if (existing == null) {
                    previewDAO.add(entity);
                } else {
                    previewDAO.update(entity);
                }
                // The action result is not used by save, so null is returned.
                return null;
            });
        } catch (Exception e) {
            // The exception is passed as the last argument so its cause is logged. It is then
            // rethrown unchecked so the caller still sees the failure.
            FineLoggerFactory.getLogger().error(
                    "Save resource library preview failed, id={}", previewBean.getId(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null for a blank file id or preview type. Otherwise it returns the bean converted
     * from the single row that matches both fields.
     */
    @Override
    public ResourceLibraryPreviewBean findByFileIdAndType(String fileId, String previewType) {
        if (StringUtils.isBlank(fileId) || StringUtils.isBlank(previewType)) {
            return null;
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("fileId", fileId))
                        .addRestriction(new EqRestriction("previewType", previewType));
                ResourceLibraryPreviewDAO previewDAO = (ResourceLibraryPreviewDAO)
                        context.getDAO(ResourceLibraryPreviewDAO.class);
                // The findOne result goes straight into fromEntity. As the null check in save
                // shows, findOne yields null when no row matches.
                return ResourceLibraryPreviewBean.fromEntity(previewDAO.findOne(condition));
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "Find resource library preview failed, fileId={}, previewType={}", fileId, previewType, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns every preview of a file as beans. A blank id gives an empty list, and so does a null
     * result from the DAO, so this method never returns null.
     */
    @Override
    public List<ResourceLibraryPreviewBean> listByFileId(String fileId) {
        if (StringUtils.isBlank(fileId)) {
            return Collections.emptyList();
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("fileId", fileId));
                List<ResourceLibraryPreviewEntity> entities = ((ResourceLibraryPreviewDAO)
                        context.getDAO(ResourceLibraryPreviewDAO.class)).find(condition);
                return entities == null ? Collections.<ResourceLibraryPreviewBean>emptyList()
                        : entities.stream()
                        .map(ResourceLibraryPreviewBean::fromEntity)
                        .collect(Collectors.toList());
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "List resource library preview failed, fileId={}", fileId, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletes all preview rows of the given file in one DML action. A blank id returns without
     * deleting anything.
     */
    @Override
    public void removeByFileId(String fileId) {
        if (StringUtils.isBlank(fileId)) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("fileId", fileId));
                ((ResourceLibraryPreviewDAO) context.getDAO(ResourceLibraryPreviewDAO.class)).remove(condition);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "Remove resource library preview failed, fileId={}", fileId, e);
            throw new RuntimeException(e);
        }
    }
}
