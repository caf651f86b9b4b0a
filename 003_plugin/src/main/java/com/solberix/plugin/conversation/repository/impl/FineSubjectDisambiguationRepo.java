/*
 * Stores and reads per-user subject disambiguation records, with every query or write run inside a
 * runQueryAction or runDMLAction callback that hands over a DAO context. Word and sentence records
 * share one entity type and are told apart by its boolean "word" field: the user-and-subjects
 * lookups ask for true rows to build word beans and false rows to build sentence beans. The
 * three-argument sentence save first reads the stored sentence rows, then deletes or updates each
 * one in its own DML action. Every failure is rethrown wrapped in a RuntimeException.
 */
package com.solberix.plugin.conversation.repository.impl;

import com.solberix.plugin.conversation.bean.session.SubjectSentenceDisambiguationBean;
import com.solberix.plugin.conversation.bean.session.SubjectWordDisambiguationBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.dao.statistics.SubjectDisambiguationDAO;
import com.solberix.plugin.conversation.entity.statistics.SubjectDisambiguationEntity;
import com.solberix.plugin.conversation.repository.SubjectDisambiguationRepo;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.stable.query.restriction.impl.InRestriction;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@AutoBind
public class FineSubjectDisambiguationRepo implements SubjectDisambiguationRepo {

    @Override
    public List<SubjectWordDisambiguationBean> findWordDisambiguationByUserIdAndSubjectIds(String userId, List<String> subjectIds) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(daoContext -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("userId", userId))
                        .addRestriction(new InRestriction("subjectId", new HashSet<>(subjectIds)))
                        .addRestriction(new EqRestriction("word", true));
                List<SubjectDisambiguationEntity> find = daoContext.getDAO(SubjectDisambiguationDAO.class).find(queryCondition);
                return find.stream().map(SubjectWordDisambiguationBean::fromEntity).collect(Collectors.toList());
            });
        } catch (Exception e) {
            // Callers only ever see an unchecked exception, with the original failure kept as its
            // cause.
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<SubjectSentenceDisambiguationBean> findSentenceDisambiguationByUserIdAndSubjectIds(String userId, List<String> subjectIds) {
        return findSubjectDisambiguationEntitiesByUserIdAndSubjectIds(userId, subjectIds)
                .stream().map(SubjectSentenceDisambiguationBean::fromEntity).collect(Collectors.toList());
    }

    /**
     * Reads the raw entities for this user's sentence rows (word = false). The three-argument save
     * uses it so that it can update the same entity objects it has just read.
     */
    private static List<SubjectDisambiguationEntity> findSubjectDisambiguationEntitiesByUserIdAndSubjectIds(String userId, List<String> subjectIds) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(daoContext -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("userId", userId))
                        .addRestriction(new InRestriction("subjectId", new HashSet<>(subjectIds)))
                        .addRestriction(new EqRestriction("word", false));
                return daoContext.getDAO(SubjectDisambiguationDAO.class).find(queryCondition);
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    @Override
    public List<SubjectWordDisambiguationBean> findBySubjectId(String subjectId) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(daoContext -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                List<SubjectDisambiguationEntity> find = daoContext.getDAO(SubjectDisambiguationDAO.class).find(queryCondition);
                return find.stream().map(SubjectWordDisambiguationBean::fromEntity).collect(Collectors.toList());
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<SubjectWordDisambiguationBean> findBySubjectIdAndUserId(String subjectId, String userId) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(daoContext -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                queryCondition.addRestriction(new EqRestriction("userId", userId));
                List<SubjectDisambiguationEntity> find = daoContext.getDAO(SubjectDisambiguationDAO.class).find(queryCondition);
                return find.stream().map(SubjectWordDisambiguationBean::fromEntity).collect(Collectors.toList());
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void saveWordDisambiguationList(List<SubjectWordDisambiguationBean> subjectWordDisambiguationList) {
        // A null or empty list returns before any DML action is opened.
        if (subjectWordDisambiguationList == null || subjectWordDisambiguationList.isEmpty()) {
            return;
        }
        try {
            // All beans are written inside one DML action, each converted with toEntity and passed
            // to addOrUpdate in list order.
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(daoContext -> {
                SubjectDisambiguationDAO subjectDisambiguationDAO = daoContext.getDAO(SubjectDisambiguationDAO.class);
                for (SubjectWordDisambiguationBean bean : subjectWordDisambiguationList) {
                    subjectDisambiguationDAO.addOrUpdate(bean.toEntity());
                }
                return null;
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    @Override
    public void saveSentenceDisambiguationList(List<SubjectSentenceDisambiguationBean> subjectSentenceDisambiguationBeans) {
        // Same null or empty guard and single-action loop as the word save, but for sentence
        // beans.
        if (subjectSentenceDisambiguationBeans == null || subjectSentenceDisambiguationBeans.isEmpty()) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(daoContext -> {
                SubjectDisambiguationDAO subjectDisambiguationDAO = daoContext.getDAO(SubjectDisambiguationDAO.class);
                for (SubjectSentenceDisambiguationBean bean : subjectSentenceDisambiguationBeans) {
                    subjectDisambiguationDAO.addOrUpdate(bean.toEntity());
                }
                return null;
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void saveSentenceDisambiguationList(String userId, List<String> subjectIds, List<SubjectSentenceDisambiguationBean> subjectSentenceDisambiguationBeans) {
        List<SubjectDisambiguationEntity> subjectDisambiguationEntities = findSubjectDisambiguationEntitiesByUserIdAndSubjectIds(userId, subjectIds);
        // Keys the beans by sentence; on a repeated sentence the merge keeps the first bean, so
        // beans ("A", s1) then ("A", s2) leave "A" mapped to the s1 bean.
        Map<String, SubjectSentenceDisambiguationBean> textMap = subjectSentenceDisambiguationBeans
                .stream().collect(Collectors.toMap(SubjectSentenceDisambiguationBean::getSentence, b -> b, (v1, v2) -> v1));
        // stored sentences missing from the given list are deleted, the others get the bean's subject id
        for (SubjectDisambiguationEntity dbEntity : subjectDisambiguationEntities) {
            // A stored row matches only when its text equals a bean's sentence exactly.
            SubjectSentenceDisambiguationBean bean = textMap.get(dbEntity.getText());
            if (bean == null) {
                deleteSubjectDisambiguationEntity(dbEntity);
                continue;
            }
            updateSentenceDisambiguationEntity(dbEntity, bean);
        }
    }

    /**
     * Sets the new subject id on the entity that was read, then writes that same object back with
     * addOrUpdate in a fresh DML action per row.
     */
    private static void updateSentenceDisambiguationEntity(SubjectDisambiguationEntity dbEntity, SubjectSentenceDisambiguationBean bean) {
        try {
            dbEntity.setSubjectId(bean.getSubjectId());
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(daoContext -> {
                daoContext.getDAO(SubjectDisambiguationDAO.class).addOrUpdate(dbEntity);
                return null;
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletes by the stored row's text, user and subject values rather than by the entity object,
     * so every row that shares those three values is removed with it.
     */
    private static void deleteSubjectDisambiguationEntity(SubjectDisambiguationEntity entityNeedDelete) {
        deleteBySentenceUserIdSubjectId(entityNeedDelete.getText(), entityNeedDelete.getUserId(), entityNeedDelete.getSubjectId());
    }

    /**
     * Removes every row equal on text, userId and subjectId; no word restriction is added, so word
     * and sentence rows with the same three values are both removed.
     */
    private static void deleteBySentenceUserIdSubjectId(String sentence, String userId, String subjectId) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                QueryCondition queryCondition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("text", sentence))
                        .addRestriction(new EqRestriction("userId", userId))
                        .addRestriction(new EqRestriction("subjectId", subjectId));
                context.getDAO(SubjectDisambiguationDAO.class).remove(queryCondition);
                return null;
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void deleteSubjectSentenceDisambiguationBean(List<SubjectSentenceDisambiguationBean> subjectSentenceDisambiguationBeans) {

        for (SubjectSentenceDisambiguationBean subjectSentenceDisambiguationBean : subjectSentenceDisambiguationBeans) {
            deleteBySentenceUserIdSubjectId(subjectSentenceDisambiguationBean.getSentence(), subjectSentenceDisambiguationBean.getUserId(), subjectSentenceDisambiguationBean.getSubjectId());
        }
    }

    @Override
    public void deleteBySubjectIdAndUserId(String subjectId, String userId) {
        // A null subject id or user id makes the call a no-op instead of a remove with a null
        // equality.
        if (subjectId != null && userId != null) {
            try {
                ConversationDBAccessorManager.getDbAccessor().runDMLAction(daoContext -> {
                    QueryConditionImpl queryCondition = new QueryConditionImpl();
                    queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                    queryCondition.addRestriction(new EqRestriction("userId", userId));
                    daoContext.getDAO(SubjectDisambiguationDAO.class).remove(queryCondition);
                    return null;
                });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
