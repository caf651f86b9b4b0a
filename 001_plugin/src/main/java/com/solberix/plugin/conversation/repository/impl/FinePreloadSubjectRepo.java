/*
 * Persists preload subjects together with their field configurations and subject-to-tag links, and
 * reads them back either in full or in trimmed forms. The two writes, save and remove, take a
 * per-subject lock keyed by the subject id and then make their table changes inside one DML
 * action. Reads run inside a query action. The full reads pass the same DAO context to the
 * field-config and data-tag repositories, while the "without" variants hand empty lists to
 * PreloadSubjectBean.fromEntity. Every failure is logged and rethrown wrapped in a
 * RuntimeException.
 */
package com.solberix.plugin.conversation.repository.impl;

import com.solberix.plugin.conversation.bean.preload.DataTagBean;
import com.solberix.plugin.conversation.bean.preload.PreloadFieldConfigBean;
import com.solberix.plugin.conversation.bean.preload.PreloadSubjectBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.dao.PreloadFieldConfigDAO;
import com.solberix.plugin.conversation.dao.PreloadSubjectDAO;
import com.solberix.plugin.conversation.dao.SubjectToTagDAO;
import com.solberix.plugin.conversation.entity.PreloadSubjectEntity;
import com.solberix.plugin.conversation.repository.DataTagRepo;
import com.solberix.plugin.conversation.repository.PreloadFieldConfigRepo;
import com.solberix.plugin.conversation.repository.PreloadSubjectRepo;
import com.solberix.plugin.conversation.repository.SubjectToTagRepo;
import com.solberix.plugin.conversation.util.LockUtil;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.stable.query.restriction.impl.InRestriction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;

@AutoBind
public class FinePreloadSubjectRepo implements PreloadSubjectRepo {

    /**
     * Prefix of the lock key; save and remove both append the subject id, so writes to the same
     * subject contend for one key while different subjects use different keys.
     */
    private final String SUBJECT_LOCK_PREFIX = "Conversation_Preload_Subject_";

    /**
     * The collaborator repositories are looked up from ConversationContext once, when this
     * repository is constructed, and reused for every call.
     */
    private final PreloadFieldConfigRepo fieldConfigRepo = ConversationContext.getBean(PreloadFieldConfigRepo.class);

    private final DataTagRepo dataTagRepo = ConversationContext.getBean(DataTagRepo.class);

    /**
     * Used by save to add and remove subject-to-tag links with the DAO context of the surrounding
     * DML action.
     */
    private final SubjectToTagRepo subjectToTagRepo = ConversationContext.getBean(SubjectToTagRepo.class);

    /**
     * Inserts the subject when no row has its subjectId and otherwise updates that row, writing
     * field configs and tag links in both cases. Example of the update path: stored tags [a, b]
     * and incoming tags [b, c] add the link for c, remove the link for a and leave b untouched. A
     * null tag list counts as empty, so an update with null tags removes every stored link for the
     * subject.
     */
    @Override
    public void save(PreloadSubjectBean preloadSubjectBean) {
        try {
            List<DataTagBean> dataTagBeans = ListUtils.emptyIfNull(preloadSubjectBean.getTags());
            // The lock is taken before the existence check, so the check and the insert-or-update
            // that follows happen under the same subject key; the finally block releases it.
            LockUtil.lock(SUBJECT_LOCK_PREFIX + preloadSubjectBean.getSubjectId());
            // 先去检查下是否存在 subjectId 数据
            QueryCondition condition = new QueryConditionImpl().addRestriction(new EqRestriction("subjectId", preloadSubjectBean.getSubjectId()));
            // Only two things are used from this result: whether it is null, which picks insert
            // versus update, and its id, which the update path reuses.
            PreloadSubjectEntity existEntity = ConversationDBAccessorManager.getDbAccessor().runQueryAction((daoContext -> ((PreloadSubjectDAO) daoContext.getDAO(PreloadSubjectDAO.class)).findOne(condition)));
            if (existEntity == null) {
                PreloadSubjectEntity addEntity = preloadSubjectBean.toEntity();
                ConversationDBAccessorManager.getDbAccessor().runDMLAction((daoContext -> {
                    dataTagBeans.forEach((tag -> {
                        subjectToTagRepo.add(daoContext, preloadSubjectBean.getSubjectId(), tag.getTagId());
                    }));
                    // 保存字段信息
                    fieldConfigRepo.save(daoContext, preloadSubjectBean.getFieldsPreloadConfig());
                    // 保存主题域信息
                    ((PreloadSubjectDAO) daoContext.getDAO(PreloadSubjectDAO.class)).add(addEntity);
                    return null;
                }));
            } else {
                PreloadSubjectEntity updateEntity = preloadSubjectBean.toEntity();
                // The existing row's id is copied onto the entity built from the bean, so the
                // update targets that row instead of creating a new one.
                updateEntity.setId(existEntity.getId());
                ConversationDBAccessorManager.getDbAccessor().runDMLAction((daoContext -> {
                    // The stored tag ids are read inside the same DML action that is about to
                    // change them, and the two filters below compute the difference in both
                    // directions.
                    List<String> tagIds = subjectToTagRepo.findTagIdsBySubjectId(daoContext, preloadSubjectBean.getSubjectId());
                    dataTagBeans.stream().filter(dataTagBean -> !tagIds.contains(dataTagBean.getTagId()))
                            .forEach(newTag -> {
                                // 列表里的标签没有就添加，多余就删除
                                subjectToTagRepo.add(daoContext, preloadSubjectBean.getSubjectId(), newTag.getTagId());
                            });
                    // Second half of the diff: stored ids with no matching incoming tag are
                    // unlinked. Matching uses String.equals on tag ids, the same comparison
                    // List.contains uses in the first half.
                    tagIds.stream().filter(tagId -> dataTagBeans.stream().noneMatch(dataTagBean -> dataTagBean.getTagId().equals(tagId)))
                            .forEach(removeTagId -> {
                                subjectToTagRepo.remove(daoContext, preloadSubjectBean.getSubjectId(), removeTagId);
                            });
                    // 保存字段信息
                    fieldConfigRepo.save(daoContext, preloadSubjectBean.getFieldsPreloadConfig());
                    // 保存主题域信息
                    ((PreloadSubjectDAO) daoContext.getDAO(PreloadSubjectDAO.class)).update(updateEntity);
                    return null;
                }));
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Save preload subject failed", e);
            // Callers get an unchecked exception whatever failed inside the DB actions, after the
            // error has been logged.
            throw new RuntimeException(e);
        } finally {
            // Runs on success and on failure alike. The key is built exactly as in the lock call,
            // so the same lock is released.
            LockUtil.unlock(SUBJECT_LOCK_PREFIX + preloadSubjectBean.getSubjectId());
        }
    }

    /**
     * Returns the subject with its field configs and data tags, or null when no row has this
     * subjectId. The two association lookups run before the subject lookup, so they are performed
     * even when the result turns out to be null.
     */
    @Override
    public PreloadSubjectBean getPreloadSubject(String subjectId) {
        QueryCondition condition = new QueryConditionImpl().addRestriction(new EqRestriction("subjectId", subjectId));
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction((daoContext -> {
                List<PreloadFieldConfigBean> fieldConfigBeans = fieldConfigRepo.getBySubjectId(daoContext, subjectId);
                List<DataTagBean> dataTagBeans = dataTagRepo.getBySubjectId(daoContext, subjectId);
                PreloadSubjectEntity subjectEntity = ((PreloadSubjectDAO) daoContext.getDAO(PreloadSubjectDAO.class)).findOne(condition);
                if (subjectEntity != null) {
                    return PreloadSubjectBean.fromEntity(subjectEntity, fieldConfigBeans, dataTagBeans);
                }
                return null;
            }));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get preload subject failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<PreloadSubjectBean> getPreloadSubjectsWithoutAssociations(List<String> subjects) {
        // Ids go through a HashSet, so duplicates in the argument are queried once. Ids with no
        // stored row are simply absent from the result, and result order follows the DAO, not the
        // input list.
        QueryCondition condition = new QueryConditionImpl().addRestriction(new InRestriction("subjectId", new HashSet<>(subjects)));
        try {
            List<PreloadSubjectEntity> preloadSubjectEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction((daoContext -> ((PreloadSubjectDAO) daoContext.getDAO(PreloadSubjectDAO.class)).find(condition)));
            // Field configs and tags are left as empty lists, which is what "without associations"
            // means for the returned beans.
            return preloadSubjectEntities.stream().map(e ->
                    PreloadSubjectBean.fromEntity(e, Collections.emptyList(), Collections.emptyList())
            ).collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get preload subject failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the subjectDesc column of the first matching row, or an empty string when no row
     * matches. A stored null becomes the text "null" through String.valueOf.
     */
    @Override
    public String getSubjectDesc(String subjectId) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(daoContext -> {
                QueryCondition queryCondition = new QueryConditionImpl().addRestriction(new EqRestriction("subjectId", subjectId));
                List<Object> subjectDesc = ((PreloadSubjectDAO) daoContext.getDAO(PreloadSubjectDAO.class)).findInProjection(queryCondition, new String[]{"subjectDesc"});
                return CollectionUtils.isEmpty(subjectDesc) ? "" : String.valueOf(subjectDesc.get(0));
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get preload subject id failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Loads every subject with its associations. Each subject costs two further lookups, field
     * configs and tags, in the same query context, so the work grows with the number of subjects.
     */
    @Override
    public List<PreloadSubjectBean> getAll() {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction((daoContext) -> {
                List<PreloadSubjectEntity> subjectEntities = ((PreloadSubjectDAO) daoContext.getDAO(PreloadSubjectDAO.class)).find(new QueryConditionImpl());
                // A null result from find becomes an empty list instead of being returned as null.
                if (subjectEntities != null) {
                    return subjectEntities.stream().map(e -> {
                        List<PreloadFieldConfigBean> fieldConfigBeans = fieldConfigRepo.getBySubjectId(daoContext, e.getSubjectId());
                        List<DataTagBean> dataTagBeans = dataTagRepo.getBySubjectId(daoContext, e.getSubjectId());
                        return PreloadSubjectBean.fromEntity(e, fieldConfigBeans, dataTagBeans);
                    }).collect(Collectors.toList());
                }
                return Collections.emptyList();
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get preload subject failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Like getAll but without any per-subject lookups: both field configs and tags are empty
     * lists, not only the fields.
     */
    @Override
    public List<PreloadSubjectBean> getAllWithoutFields() {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction((daoContext) -> {
                List<PreloadSubjectEntity> subjectEntities = ((PreloadSubjectDAO) daoContext.getDAO(PreloadSubjectDAO.class)).find(new QueryConditionImpl());
                if (subjectEntities != null) {
                    return subjectEntities.stream().map(e -> PreloadSubjectBean.fromEntity(e, new ArrayList<>(), new ArrayList<>())).collect(Collectors.toList());
                }
                return Collections.emptyList();
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get preload subject failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads only the subjectId column. A null projection result yields an empty list, and every
     * value is converted with toString.
     */
    @Override
    public List<String> getSubjectIds() {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction((daoContext -> {
                List<Object> subjectIds = ((PreloadSubjectDAO) daoContext.getDAO(PreloadSubjectDAO.class)).findInProjection(new QueryConditionImpl(), new String[]{"subjectId"});
                return ListUtils.emptyIfNull(subjectIds).stream().map(Object::toString).collect(Collectors.toList());
            }));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get preload subject id failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletes the subject row, its field configs and its tag links with one condition on
     * subjectId. It runs under the same lock key as save, so a removal and a save of the same
     * subject contend for that lock.
     */
    @Override
    public void remove(String subjectId) {
        QueryCondition condition = new QueryConditionImpl().addRestriction(new EqRestriction("subjectId", subjectId));
        try {
            LockUtil.lock(SUBJECT_LOCK_PREFIX + subjectId);
            // All three deletes reuse the condition built above, so each table is matched on its
            // own subjectId column.
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(daoContext -> {
                ((PreloadSubjectDAO) daoContext.getDAO(PreloadSubjectDAO.class)).remove(condition);
                ((PreloadFieldConfigDAO) daoContext.getDAO(PreloadFieldConfigDAO.class)).remove(condition);
                ((SubjectToTagDAO) daoContext.getDAO(SubjectToTagDAO.class)).remove(condition);
                return null;
            });
            // Logged only after the DML action has returned without throwing.
            FineLoggerFactory.getLogger().info("Remove preload subject success, subject id: " + subjectId);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove preload subject failed", e);
            throw new RuntimeException(e);
        } finally {
            LockUtil.unlock(SUBJECT_LOCK_PREFIX + subjectId);
        }
    }
}
