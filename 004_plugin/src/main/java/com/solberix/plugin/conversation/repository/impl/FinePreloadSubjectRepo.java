/*
 * Stores preload subjects through PreloadSubjectDAO and pairs each subject with its field
 * configurations, which it reads and writes through a PreloadFieldConfigRepo inside the same DAO
 * action. Saving and removing a subject hold a per-subject LockUtil lock for the whole operation.
 * A save first checks in a query action whether the subject exists. It then writes the subject's
 * field configs and adds or updates the subject row in one DML action. Removal deletes the subject
 * row and its field configs together, and each failure is logged and rethrown as a
 * RuntimeException.
 */
package com.solberix.plugin.conversation.repository.impl;

import com.solberix.plugin.conversation.bean.preload.PreloadFieldConfigBean;
import com.solberix.plugin.conversation.bean.preload.PreloadSubjectBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.dao.PreloadFieldConfigDAO;
import com.solberix.plugin.conversation.dao.PreloadSubjectDAO;
import com.solberix.plugin.conversation.entity.PreloadSubjectEntity;
import com.solberix.plugin.conversation.repository.PreloadFieldConfigRepo;
import com.solberix.plugin.conversation.repository.PreloadSubjectRepo;
import com.solberix.plugin.conversation.util.LockUtil;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@AutoBind
public class FinePreloadSubjectRepo implements PreloadSubjectRepo {
    /**
     * The prefix keeps subject lock keys apart from the bare fieldId keys that the field config
     * repository passes to LockUtil. Subject s1 locks under the prefix followed by s1.
     */
    private final String SUBJECT_LOCK_PREFIX = "Conversation_Preload_Subject_";

    /**
     * Fetched once, when this repository is constructed, and shared by every call below.
     */
    private final PreloadFieldConfigRepo fieldConfigRepo = ConversationContext.getBean(PreloadFieldConfigRepo.class);

    @Override
    public void save(PreloadSubjectBean preloadSubjectBean) {
        try {
            // The lock is held across both the existence check and the write that depends on it,
            // for every caller that goes through this same key.
            LockUtil.lock(SUBJECT_LOCK_PREFIX + preloadSubjectBean.getSubjectId());
            QueryCondition condition = new QueryConditionImpl().addRestriction(
                    new EqRestriction("subjectId", preloadSubjectBean.getSubjectId()));
            // The existence check runs in its own query action, separate from the DML action that
            // writes.
            PreloadSubjectEntity existEntity = ConversationDBAccessorManager.getDbAccessor()
                    .runQueryAction(context -> context.getDAO(PreloadSubjectDAO.class)
                            .findOne(condition));
            if (existEntity == null) {
                PreloadSubjectEntity addEntity = preloadSubjectBean.toEntity();
                ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                    // Field configs are written before the subject row in the same action. Each
                    // config is upserted by subjectId and fieldId, so stored fields absent from
                    // the bean keep their rows.
                    fieldConfigRepo.save(context, preloadSubjectBean.getFieldsPreloadConfig());
                    context.getDAO(PreloadSubjectDAO.class).add(addEntity);
                    return null;
                });
            } else {
                PreloadSubjectEntity updateEntity = preloadSubjectBean.toEntity();
                // Carrying the stored id over makes update overwrite the existing subject row.
                updateEntity.setId(existEntity.getId());
                ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                    fieldConfigRepo.save(context, preloadSubjectBean.getFieldsPreloadConfig());
                    context.getDAO(PreloadSubjectDAO.class).update(updateEntity);
                    return null;
                });
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Save preload subject failed", e);
            throw new RuntimeException(e);
        } finally {
            LockUtil.unlock(SUBJECT_LOCK_PREFIX + preloadSubjectBean.getSubjectId());
        }
    }

    @Override
    public PreloadSubjectBean getPreloadSubject(String subjectId) {
        QueryCondition condition = new QueryConditionImpl().addRestriction(
                new EqRestriction("subjectId", subjectId));
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                // Field configs and the subject row are read in one query action. The field lookup
                // runs even when the subject turns out to be missing.
                List<PreloadFieldConfigBean> fieldConfigBeans = fieldConfigRepo.getBySubjectId(context, subjectId);
                PreloadSubjectEntity subjectEntity = context.getDAO(PreloadSubjectDAO.class)
                        .findOne(condition);
                if (subjectEntity != null) {
                    return PreloadSubjectBean.fromEntity(subjectEntity, fieldConfigBeans);
                } else {
                    // An unknown subjectId yields null rather than an exception.
                    return null;
                }
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get preload subject failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<PreloadSubjectBean> getAll() {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                List<PreloadSubjectEntity> subjectEntities = context.getDAO(PreloadSubjectDAO.class)
                        .find(new QueryConditionImpl());
                // A null result from find is passed on as null rather than as an empty list.
                if (subjectEntities!=null){
                    return subjectEntities.stream()
                            .map(e -> {
                                // Runs one field-config query per subject inside this single
                                // action, so N subjects cost N+1 queries.
                                List<PreloadFieldConfigBean> fieldConfigBeans = fieldConfigRepo.getBySubjectId(context,
                                        e.getSubjectId());
                                return PreloadSubjectBean.fromEntity(e, fieldConfigBeans);
                            })
                            .collect(Collectors.toList());

                }
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get preload subject failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<PreloadSubjectBean> getAllWithoutFields() {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                List<PreloadSubjectEntity> subjectEntities = context.getDAO(PreloadSubjectDAO.class)
                        .find(new QueryConditionImpl());
                if (subjectEntities!=null){
                    return subjectEntities.stream()
                            .map(e -> PreloadSubjectBean.fromEntity(e, new ArrayList<>()))
                            .collect(Collectors.toList());
                }
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get preload subject failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void remove(String subjectId) {
        QueryCondition condition = new QueryConditionImpl().addRestriction(
                new EqRestriction("subjectId", subjectId));
        try {
            LockUtil.lock(SUBJECT_LOCK_PREFIX + subjectId);
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                // Both tables are filtered by the same subjectId condition, so the subject row and
                // all its field configs go in one action. The per-field locks of the field config
                // repository are not taken here.
                context.getDAO(PreloadSubjectDAO.class).remove(condition);
                context.getDAO(PreloadFieldConfigDAO.class).remove(condition);
                return null;
            });
            // Logged only after runDMLAction has returned without throwing.
            FineLoggerFactory.getLogger().info("Remove preload subject success, subject id: " + subjectId);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove preload subject failed", e);
            throw new RuntimeException(e);
        } finally {
            LockUtil.unlock(SUBJECT_LOCK_PREFIX + subjectId);
        }
    }
}
