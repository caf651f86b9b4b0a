/*
 * Stores preload subjects together with their tag links and field preload configs, reading through
 * query callbacks and writing through DML callbacks on the accessor from
 * ConversationDBAccessorManager. save and remove call LockUtil.lock and unlock with a key built
 * from the subject id, so both methods use the same per-subject key. save looks up the subjectId
 * first to choose between insert and update, then writes tag links, field configs and the subject
 * row inside one DML callback. Bean-returning reads either assemble full beans with field configs
 * and tags or build beans with empty association lists. Each method logs any exception it catches
 * and rethrows it wrapped in RuntimeException.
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
import com.solberix.plugin.conversation.repository.PreloadFieldConfigRepo;
import com.solberix.plugin.conversation.repository.PreloadSubjectRepo;
import com.solberix.plugin.conversation.repository.SubjectToTagRepo;
import com.solberix.plugin.conversation.repository.TagRepo;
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
     * Prefix for per-subject lock keys: subject id s1 gives the key
     * Conversation_Preload_Subject_s1. save and remove build the same key for lock and unlock, so
     * a change here affects both pairs together.
     */
    private final String SUBJECT_LOCK_PREFIX = "Conversation_Preload_Subject_";

    /**
     * Collaborators are fetched from ConversationContext once, when the repo is constructed, and
     * every method shares them. Each call passes in the daoContext of the current callback, so
     * their reads and writes go through that same context.
     */
    private final PreloadFieldConfigRepo fieldConfigRepo = ConversationContext.getBean(PreloadFieldConfigRepo.class);

    private final TagRepo tagRepo = ConversationContext.getBean(TagRepo.class);

    private final SubjectToTagRepo subjectToTagRepo = ConversationContext.getBean(SubjectToTagRepo.class);

    /**
     * Inserts the subject when no row has its subjectId. Otherwise it overwrites the existing row
     * and reconciles the tag links to exactly the bean's tags. Field configs are saved in both
     * cases. A null tag list counts as empty, so an update with null tags removes every existing
     * link.
     */
    @Override
    public void save(PreloadSubjectBean preloadSubjectBean) {
        try {
            // Computed before locking; emptyIfNull keeps the later forEach and stream calls from
            // failing on a bean that has no tags.
            List<DataTagBean> dataTagBeans = ListUtils.emptyIfNull(preloadSubjectBean.getTags());

            // The lock is taken inside the try so that the finally block releases the same key
            // even when the lookup or the write throws.
            LockUtil.lock(SUBJECT_LOCK_PREFIX + preloadSubjectBean.getSubjectId());
            QueryCondition condition = new QueryConditionImpl()
                    .addRestriction(new EqRestriction("subjectId", preloadSubjectBean.getSubjectId()));
            // The existence check runs in its own query callback, separate from the DML callback
            // that does the write.
            PreloadSubjectEntity existEntity = ConversationDBAccessorManager.getDbAccessor().runQueryAction(daoContext -> {
                return daoContext.<PreloadSubjectDAO>getDAO(PreloadSubjectDAO.class).findOne(condition);
            });
            // 如果不存在则创建，并创建关系表，如果存在则需要更新关系表
            if (existEntity == null) {
                PreloadSubjectEntity addEntity = preloadSubjectBean.toEntity();
                // Inside the callback the order is tag links, then field configs, then the subject
                // row, all written through the same daoContext.
                ConversationDBAccessorManager.getDbAccessor().runDMLAction(daoContext -> {
                    // 创建主题和标签的关系
                            dataTagBeans.forEach(tag -> subjectToTagRepo.add(daoContext, preloadSubjectBean.getSubjectId(), tag.getTagId()));
                            // 添加选题预加载配置
                            fieldConfigRepo.save(daoContext, preloadSubjectBean.getFieldsPreloadConfig());
                            // 执行添加主题
                            daoContext.<PreloadSubjectDAO>getDAO(PreloadSubjectDAO.class).add(addEntity);
                            return null;
                        }
                );
            } else {
                PreloadSubjectEntity updateEntity = preloadSubjectBean.toEntity();
                // 更新时需要显式指定已有记录的主键ID
                updateEntity.setId(existEntity.getId());
                ConversationDBAccessorManager.getDbAccessor().runDMLAction(daoContext -> {
                            // 标签需要删除没有的
                            List<String> tagIds = subjectToTagRepo.findTagIdsBySubjectId(daoContext, preloadSubjectBean.getSubjectId());
                            // Reconciles links against the stored set: with stored [A, B] and
                            // incoming [B, C], C is added, A is removed and B is left untouched.
                            // Incoming duplicates are not collapsed.
                            dataTagBeans.stream().filter(dataTagBean -> !tagIds.contains(dataTagBean.getTagId()))
                                    .forEach(dataTagBean -> subjectToTagRepo.add(daoContext, preloadSubjectBean.getSubjectId(), dataTagBean.getTagId()));
                            // Removal matches tag ids with equals, so any stored id that is absent
                            // from the incoming list is deleted. An empty incoming list removes
                            // every stored link.
                            tagIds.stream().filter(
                                            tagId -> dataTagBeans.stream().noneMatch(t -> t.getTagId().equals(tagId)))
                                    .forEach(tagId -> subjectToTagRepo.remove(daoContext, preloadSubjectBean.getSubjectId(), tagId));
                            // 添加选题预加载配置
                            fieldConfigRepo.save(daoContext, preloadSubjectBean.getFieldsPreloadConfig());
                            // 执行更新主题
                            daoContext.<PreloadSubjectDAO>getDAO(PreloadSubjectDAO.class).update(updateEntity);
                            return null;
                        }
                );
            }
        } catch (Exception e) {
            // Lookup and write failures alike end up here. The finally block below still unlocks
            // afterwards.
            FineLoggerFactory.getLogger().error("Save preload subject failed", e);
            throw new RuntimeException(e);
        } finally {
            // 解锁操作，防止出现锁未释放的情况
            LockUtil.unlock(SUBJECT_LOCK_PREFIX + preloadSubjectBean.getSubjectId());
        }
    }

    /**
     * Loads the field configs and tags first, then the subject row, all in one query callback.
     * Returns null when no subject row matches, even if configs or tags exist for that id.
     */
    @Override
    public PreloadSubjectBean getPreloadSubject(String subjectId) {
        QueryCondition condition = new QueryConditionImpl()
                .addRestriction(new EqRestriction("subjectId", subjectId));
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(daoContext -> {
                // 关联字段配置
                List<PreloadFieldConfigBean> fieldConfigBeans = fieldConfigRepo.getBySubjectId(daoContext, subjectId);
                // 关联Tag
                List<DataTagBean> dataTagBeans = tagRepo.getBySubjectId(daoContext, subjectId);
                PreloadSubjectEntity subjectEntity = daoContext.<PreloadSubjectDAO>getDAO(PreloadSubjectDAO.class).findOne(condition);
                if (subjectEntity != null) {
                    return PreloadSubjectBean.fromEntity(subjectEntity, fieldConfigBeans, dataTagBeans);
                }
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get preload subject failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds beans from the subject rows only, with empty config and tag lists. The ids are copied
     * into a HashSet, so duplicates collapse into one IN value, and the result order follows the
     * DAO find.
     */
    @Override
    public List<PreloadSubjectBean> getPreloadSubjectsWithoutAssociations(List<String> subjects) {
        QueryCondition condition = new QueryConditionImpl()
                .addRestriction(new InRestriction("subjectId", new HashSet<>(subjects)));
        try {
            List<PreloadSubjectEntity> preloadSubjectEntities =
                    ConversationDBAccessorManager.getDbAccessor().runQueryAction(daoContext -> {
                        return daoContext.<PreloadSubjectDAO>getDAO(PreloadSubjectDAO.class).find(condition);
                    });
            return preloadSubjectEntities.stream()
                    .map(e -> PreloadSubjectBean.fromEntity(e, Collections.emptyList(), Collections.emptyList()))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get preload subject failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Projects only the subjectDesc column. Returns the empty string when no row matches;
     * otherwise it returns the first projected value converted with String.valueOf.
     */
    @Override
    public String getSubjectDesc(String subjectId) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(daoContext -> {
                QueryCondition queryCondition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("subjectId", subjectId));
                List<Object> subjectDesc = daoContext.<PreloadSubjectDAO>getDAO(PreloadSubjectDAO.class)
                        .findInProjection(queryCondition, new String[]{"subjectDesc"});
                return CollectionUtils.isEmpty(subjectDesc) ? "" : String.valueOf(subjectDesc.get(0));
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get preload subject id failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads every subject row with an unrestricted condition. For each row it then runs two more
     * lookups, for field configs and tags, inside the same callback, so the number of queries
     * grows with the subject count. A null result from find yields an empty list.
     */
    @Override
    public List<PreloadSubjectBean> getAll() {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(daoContext -> {
                List<PreloadSubjectEntity> subjectEntities = daoContext.<PreloadSubjectDAO>getDAO(PreloadSubjectDAO.class).find(new QueryConditionImpl());
                if (subjectEntities != null) {
                    return subjectEntities.stream().map(e -> {
                        List<PreloadFieldConfigBean> fieldConfigBeans = fieldConfigRepo.getBySubjectId(daoContext, e.getSubjectId());
                        List<DataTagBean> dataTagBeans = tagRepo.getBySubjectId(daoContext, e.getSubjectId());
                        return PreloadSubjectBean.fromEntity(
                                e,
                                fieldConfigBeans,
                                dataTagBeans
                        );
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
     * Runs the same full scan as getAll, but gives each bean new empty mutable lists instead of
     * loading field configs and tags.
     */
    @Override
    public List<PreloadSubjectBean> getAllWithoutFields() {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(daoContext -> {
                List<PreloadSubjectEntity> subjectEntities = daoContext.<PreloadSubjectDAO>getDAO(PreloadSubjectDAO.class).find(new QueryConditionImpl());
                if (subjectEntities != null) {
                    return subjectEntities.stream().map(e -> PreloadSubjectBean.fromEntity(
                            e,
                            new ArrayList<>(),
                            new ArrayList<>()
                    )).collect(Collectors.toList());
                }
                return Collections.emptyList();
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get preload subject failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Projects only the subjectId column over all rows and converts each value with toString. A
     * null projection list yields an empty list.
     */
    @Override
    public List<String> getSubjectIds() {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(daoContext -> {
                List<Object> subjectIds = daoContext.<PreloadSubjectDAO>getDAO(PreloadSubjectDAO.class)
                        .findInProjection(new QueryConditionImpl(), new String[]{"subjectId"});
                return ListUtils.emptyIfNull(subjectIds)
                        .stream().map(Object::toString)
                        .collect(Collectors.toList());
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get preload subject id failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletes the subject row, its field configs and its tag links in one DML callback. The same
     * subjectId condition is applied to all three DAOs, so each table is matched on a column named
     * subjectId. The lock key is the same one save uses for this id.
     */
    @Override
    public void remove(String subjectId) {
        QueryCondition condition = new QueryConditionImpl()
                .addRestriction(new EqRestriction("subjectId", subjectId));
        try {
            LockUtil.lock(SUBJECT_LOCK_PREFIX + subjectId);
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(daoContext -> {
                // 主题删除
                daoContext.<PreloadSubjectDAO>getDAO(PreloadSubjectDAO.class).remove(condition);
                // 删除字段配置信息
                daoContext.<PreloadFieldConfigDAO>getDAO(PreloadFieldConfigDAO.class).remove(condition);
                // 删除关联的标签
                daoContext.<SubjectToTagDAO>getDAO(SubjectToTagDAO.class).remove(condition);
                return null;
            });
            // Logged only after the DML callback has returned without throwing.
            FineLoggerFactory.getLogger().info("Remove preload subject success, subject id: " + subjectId);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove preload subject failed", e);
            throw new RuntimeException(e);
        } finally {
            LockUtil.unlock(SUBJECT_LOCK_PREFIX + subjectId);
        }
    }
}
