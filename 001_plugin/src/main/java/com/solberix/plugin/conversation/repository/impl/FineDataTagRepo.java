/*
 * Stores data tags and their links to subjects, reading and writing tag rows through DataTagDAO
 * and the links through SubjectToTagRepo. Each public method opens one accessor action and passes
 * its DAOContext to the link repository, so a tag row and its links are read or changed within the
 * same action. Reads attach the linked subject ids to each bean built from an entity. Save and
 * remove hold a lock keyed by the tag id until a finally block releases it, and failures are
 * logged and rethrown as RuntimeException.
 */
package com.solberix.plugin.conversation.repository.impl;

import com.solberix.plugin.conversation.bean.preload.DataTagBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.dao.DataTagDAO;
import com.solberix.plugin.conversation.dao.SubjectToTagDAO;
import com.solberix.plugin.conversation.entity.DataTagEntity;
import com.solberix.plugin.conversation.repository.DataTagRepo;
import com.solberix.plugin.conversation.repository.SubjectToTagRepo;
import com.solberix.plugin.conversation.util.LockUtil;
import com.solberix.utils.RandomUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.db.dao.DAOContext;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.stable.query.restriction.impl.InRestriction;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;

@AutoBind
public class FineDataTagRepo implements DataTagRepo {

    /**
     * Fetched once when the instance is built. Every call on it passes the DAOContext of the
     * surrounding action.
     */
    private final SubjectToTagRepo subjectToTagRepo = ConversationContext.getBean(SubjectToTagRepo.class);

    @Override
    public DataTagBean getByTagId(String tagId) {
        try {
            // The lambda cannot assign a local variable, so the link lookup hands its result out
            // through this holder.
            AtomicReference<List<String>> subjectIds = new AtomicReference<>();
            DataTagEntity entity = ConversationDBAccessorManager.getDbAccessor()
                    .runQueryAction(context -> {
                        subjectIds.set(subjectToTagRepo.findSubjectIdsByTagId(context, tagId));
                        QueryCondition queryCondition = new QueryConditionImpl()
                                .addRestriction(new EqRestriction("tagId", tagId));
                        return ((DataTagDAO) context.getDAO(DataTagDAO.class)).findOne(queryCondition);
                    });
            // When no tag row matches, the result is null even if link rows exist for that tag id.
            return entity == null ? null : DataTagBean.fromEntity(entity, subjectIds.get());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get data tag by id error:", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<DataTagBean> getAll() {
        try {
            // The initial empty map is replaced inside the action by the full tag-to-subjects map.
            AtomicReference<Map<String, List<String>>> tagToSubjectsMap = new AtomicReference<>(new HashMap<>());
            List<DataTagEntity> entities = ConversationDBAccessorManager.getDbAccessor()
                    .runQueryAction(context -> {
                        tagToSubjectsMap.set(subjectToTagRepo.getAll(context));
                        QueryConditionImpl queryCondition = new QueryConditionImpl();
                        return ((DataTagDAO) context.getDAO(DataTagDAO.class)).find(queryCondition);
                    });
            // Tags with no links get an empty list rather than null. For example, with a map of
            // {t1: [s1, s2]}, entity t2 gets [].
            return entities.stream().map(e -> DataTagBean.fromEntity(e, tagToSubjectsMap.get().getOrDefault(e.getTagId(), Collections.emptyList()))).collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get data tags error:", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<DataTagBean> getBySubjectId(String subjectId) {
        try {
            return ConversationDBAccessorManager.getDbAccessor()
                    .runQueryAction(context -> {
                        // Opens its own query action and delegates, so the mapping in the context
                        // overload applies unchanged.
                        return getBySubjectId(context, subjectId);
                    });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get data tags error:", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<DataTagBean> getBySubjectId(DAOContext context, String subjectId) {
        try {
            // Loads the whole link map so that each returned tag carries all of its subjects, not
            // only the one asked for.
            Map<String, List<String>> tagToSubjectsMap = subjectToTagRepo.getAll(context);

            List<String> tagIds = subjectToTagRepo.findTagIdsBySubjectId(context, subjectId);
            // The HashSet drops duplicate tag ids before they reach the IN restriction.
            QueryCondition queryCondition = new QueryConditionImpl().addRestriction(new InRestriction("tagId", new HashSet<>(tagIds)));
            return ((DataTagDAO) context.getDAO(DataTagDAO.class)).find(queryCondition).stream().map(e -> DataTagBean.fromEntity(e, tagToSubjectsMap.get(e.getTagId()))).collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get data tags error:", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void save(DataTagBean dataTagBean) {
        try {
            DataTagEntity entity = dataTagBean.toEntity();
            // The lock is held across both the existence check and the write. Another save or
            // remove of the same tag that takes this lock cannot run between them.
            LockUtil.lock(dataTagBean.getTagId());
            // The existence check runs in its own query action, before the DML action that writes.
            DataTagEntity existEntity = ConversationDBAccessorManager.getDbAccessor()
                    .runQueryAction(context -> {
                        QueryCondition queryCondition = new QueryConditionImpl()
                                .addRestriction(new EqRestriction("tagId", dataTagBean.getTagId()));
                        return ((DataTagDAO) context.getDAO(DataTagDAO.class)).findOne(queryCondition);
                    });
            if (existEntity != null) {
                // Reusing the stored id makes the update target the existing row instead of adding
                // a second one.
                entity.setId(existEntity.getId());
                ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                    List<String> existSubjectIds = subjectToTagRepo.findSubjectIdsByTagId(context, dataTagBean.getTagId());
                    // Adds links only for subject ids that are new in the bean. For example,
                    // stored [s1, s2] and bean [s2, s3] adds s3.
                    dataTagBean.getSubjectIds().stream().filter(i -> !existSubjectIds.contains(i)).forEach(i -> {
                        subjectToTagRepo.add(context, i, dataTagBean.getTagId());
                    });
                    // Removes links the bean no longer lists. In the same example s1 is removed
                    // and s2 stays untouched.
                    existSubjectIds.stream().filter(i -> !dataTagBean.getSubjectIds().contains(i)).forEach(i -> {
                        subjectToTagRepo.remove(context, i, dataTagBean.getTagId());
                    });
                    ((DataTagDAO) context.getDAO(DataTagDAO.class)).update(entity);
                    return null;
                });
            } else {
                // A new tag row gets a random UUID as its id.
                entity.setId(RandomUtils.getUUID());
                ConversationDBAccessorManager.getDbAccessor()
                        .runDMLAction(context -> {
                            // A null subject list is treated as empty, so the tag row is added
                            // with no links.
                            for (String subjectId : ListUtils.emptyIfNull(dataTagBean.getSubjectIds())) {
                                subjectToTagRepo.add(context, subjectId, dataTagBean.getTagId());
                            }
                            ((DataTagDAO) context.getDAO(DataTagDAO.class)).add(entity);
                            return null;
                        });
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Save data tag error:", e);
            throw new RuntimeException(e);
        } finally {
            // Runs on every path, including failures, so the tag id's lock is released.
            LockUtil.unlock(dataTagBean.getTagId());
        }
    }

    @Override
    public void remove(String tagId) {
        try {
            LockUtil.lock(tagId);
            ConversationDBAccessorManager.getDbAccessor()
                    .runDMLAction(context -> {
                        // One tagId condition serves both DAOs, removing the tag row and all of
                        // its subject links in one DML action.
                        final QueryConditionImpl queryCondition = new QueryConditionImpl();
                        queryCondition.addRestriction(new EqRestriction("tagId", tagId));
                        ((DataTagDAO) context.getDAO(DataTagDAO.class)).remove(queryCondition);
                        ((SubjectToTagDAO) context.getDAO(SubjectToTagDAO.class)).remove(queryCondition);
                        return null;
                    });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Delete data tag error:", e);
            throw new RuntimeException(e);
        } finally {
            LockUtil.unlock(tagId);
        }
    }
}
