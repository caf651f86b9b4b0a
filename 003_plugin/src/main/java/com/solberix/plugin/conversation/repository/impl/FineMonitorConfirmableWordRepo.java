/*
 * Reads and writes confirmable-word monitor records through MonitorConfirmableWordDAO. Each read
 * method builds a QueryCondition and runs a DAO find inside runQueryAction. Depending on the
 * method, it filters by one queryId or a set of them, by a wordConfirmType of "Disambiguation" or
 * "Missing", or by user and subject. The write methods first load existing records with those
 * readers. They then match each record to a DisambiguationBean by word (and by subject when
 * saving), copy the bean's fields onto the entity and persist it with addOrUpdate. Subject ids go
 * through ConversationSubjectUtil.getStandardSubjectId both when filtering and when stored, so
 * lookups and saved rows use the same form.
 */
package com.solberix.plugin.conversation.repository.impl;

import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.dao.monitor.MonitorConfirmableWordDAO;
import com.solberix.plugin.conversation.entity.monitor.MonitorConfirmableWordEntity;
import com.solberix.plugin.conversation.repository.MonitorConfirmableWordRepo;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.stable.query.restriction.impl.InRestriction;
import com.fr.stable.query.restriction.impl.NeqRestriction;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Holds no fields, so calls share no state beyond the database. The suppressed warnings cover the
 * raw (List) casts applied to every DAO find result.
 */
@SuppressWarnings("all")
@AutoBind
public class FineMonitorConfirmableWordRepo implements MonitorConfirmableWordRepo {

    @Override
    public List<MonitorConfirmableWordEntity> getMonitorDisambiguationRecords(String queryId) {
        try {
            // Both restrictions go into one condition, so only rows for this query whose confirm
            // type is "Disambiguation" come back.
            QueryCondition conditionWithQueryIdRestriction = new QueryConditionImpl().addRestriction(new EqRestriction("queryId", queryId)).addRestriction(new EqRestriction("wordConfirmType", "Disambiguation"));
            return (List) ConversationDBAccessorManager.getDbAccessor().runQueryAction(dbAccessorContext -> dbAccessorContext.getDAO(MonitorConfirmableWordDAO.class).find(conditionWithQueryIdRestriction));
        } catch (Exception e) {
            // Any exception, checked or not, is logged and then wrapped, so callers get an
            // unchecked failure instead of an empty list.
            FineLoggerFactory.getLogger().error("Get monitor disambiguation record error", e);
            throw new RuntimeException(e);
        }

    }

    @Override
    public List<MonitorConfirmableWordEntity> getMonitorMissingWordRecords(String queryId) {
        try {
            // Same query as the disambiguation reader, but selecting rows whose confirm type is
            // "Missing".
            QueryCondition conditionWithQueryIdRestriction = new QueryConditionImpl().addRestriction(new EqRestriction("queryId", queryId)).addRestriction(new EqRestriction("wordConfirmType", "Missing"));
            return (List) ConversationDBAccessorManager.getDbAccessor().runQueryAction(dbAccessorContext -> dbAccessorContext.getDAO(MonitorConfirmableWordDAO.class).find(conditionWithQueryIdRestriction));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get monitor missing word record error", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<MonitorConfirmableWordEntity> getMonitorDisambiguationRecords(Set<String> queryIds) {
        try {
            // Set variant: the queryId column is matched with IN against every id in queryIds.
            QueryCondition conditionWithQueryIdRestriction = new QueryConditionImpl().addRestriction(new InRestriction("queryId", queryIds)).addRestriction(new EqRestriction("wordConfirmType", "Disambiguation"));
            return (List) ConversationDBAccessorManager.getDbAccessor().runQueryAction(dbAccessorContext -> dbAccessorContext.getDAO(MonitorConfirmableWordDAO.class).find(conditionWithQueryIdRestriction));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get monitor disambiguation records error", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<MonitorConfirmableWordEntity> getMonitorMissingWordRecords(Set<String> queryIds) {
        try {
            QueryCondition conditionWithQueryIdRestriction = new QueryConditionImpl().addRestriction(new InRestriction("queryId", queryIds)).addRestriction(new EqRestriction("wordConfirmType", "Missing"));
            return (List) ConversationDBAccessorManager.getDbAccessor().runQueryAction(dbAccessorContext -> dbAccessorContext.getDAO(MonitorConfirmableWordDAO.class).find(conditionWithQueryIdRestriction));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get monitor missing word record error", e);
            throw new RuntimeException(e);
        }
    }



    @Override
    public List<MonitorConfirmableWordEntity> getMonitorConfirmableWordRecords(String queryId) {
        try {
            // No confirm-type restriction, so disambiguation, missing and any other rows of the
            // query are returned together.
            QueryCondition conditionWithQueryIdRestriction = new QueryConditionImpl().addRestriction(new EqRestriction("queryId", queryId));
            return (List) ConversationDBAccessorManager.getDbAccessor().runQueryAction(dbAccessorContext -> dbAccessorContext.getDAO(MonitorConfirmableWordDAO.class).find(conditionWithQueryIdRestriction));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get monitor confirmable word record error", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<MonitorConfirmableWordEntity> getMonitorConfirmableWordRecords(Set<String> queryIds) {
        try {
            QueryCondition conditionWithQueryIdRestriction = new QueryConditionImpl().addRestriction(new InRestriction("queryId", queryIds));
            return (List) ConversationDBAccessorManager.getDbAccessor().runQueryAction(dbAccessorContext -> dbAccessorContext.getDAO(MonitorConfirmableWordDAO.class).find(conditionWithQueryIdRestriction));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get monitor confirmable word records error", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<MonitorConfirmableWordEntity> getMonitorConfirmableWordRecordsBySubjectIdsAndUserId(List<String> subjectIds, String userId) {
        try {
            // 转换为标准 subjectId
            Set<String> updatedSubjectIds = subjectIds.stream().map(ConversationSubjectUtil::getStandardSubjectId).collect(Collectors.toSet());
            // The not-null restrictions on wordType, modelId and tableId leave out rows where any
            // of those columns is empty, so only fully assigned records are candidates for saving
            // or deleting.
            QueryCondition conditionWithQueryIdRestriction = new QueryConditionImpl()
                    .addRestriction(new InRestriction("subjectId", updatedSubjectIds))
                    .addRestriction(new EqRestriction("userId", userId))
                    .addRestriction(new NeqRestriction("wordType", null))
                    .addRestriction(new NeqRestriction("modelId", null))
                    .addRestriction(new NeqRestriction("tableId", null));
            return (List) ConversationDBAccessorManager.getDbAccessor().runQueryAction(dbAccessorContext -> dbAccessorContext.getDAO(MonitorConfirmableWordDAO.class).find(conditionWithQueryIdRestriction));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get monitor confirmable word records error", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<MonitorConfirmableWordEntity> getUserNotEmptyConfirmableWordRecords(String userId) {
        try {
            // Same not-null filtering as the subject lookup, plus subjectId, but spanning all of
            // the user's subjects.
            QueryCondition queryCondition =
                    new QueryConditionImpl()
                            .addRestriction(new EqRestriction("userId", userId))
                            .addRestriction(new NeqRestriction("subjectId", null))
                            .addRestriction(new NeqRestriction("wordType", null))
                            .addRestriction(new NeqRestriction("modelId", null))
                            .addRestriction(new NeqRestriction("tableId", null));
            return (List) ConversationDBAccessorManager.getDbAccessor().runQueryAction(dbAccessorContext -> dbAccessorContext.getDAO(MonitorConfirmableWordDAO.class).find(queryCondition));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get user no empty monitor confirmable word records error", e);
            throw new RuntimeException(e);
        }
    }


    @Override
    public void updateConfirmFields(String queryId, List<DisambiguationBean> disambiguationBeans) {
        // Keyed by word only. Two beans with the same word make Collectors.toMap throw
        // IllegalStateException, and since this runs before the try, it is neither logged nor
        // wrapped.
        Map<String, DisambiguationBean> wordMap = disambiguationBeans.stream().collect(Collectors.toMap(DisambiguationBean::getWord, b -> b));
        try {
            // Loads every record of the query, whatever its confirm type, and matches them by word
            // alone.
            List<MonitorConfirmableWordEntity> confirmableWordEntities = getMonitorConfirmableWordRecords(queryId);
            //更新
            for (MonitorConfirmableWordEntity entity : confirmableWordEntities) {
                DisambiguationBean disambiguationBean = wordMap.get(entity.getWord());
                // A record with no bean is left unchanged. A bean with no matching record is never
                // inserted by this method.
                if (disambiguationBean == null) {
                    FineLoggerFactory.getLogger().info("Can't find disambiguation bean for word {}", entity.getWord());
                    continue;
                }
                // Each matched entity is written in its own runDMLAction call rather than in one
                // shared action.
                updateMonitorConfirmableWordEntity(entity, disambiguationBean);
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Update disambiguation error", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void saveConfirmFields(String userId, List<String> subjectIds, List<DisambiguationBean> disambiguationBeans) {
        // Groups beans as standardised subjectId, then word, then bean. Unlike
        // updateConfirmFields, a duplicate word inside one subject keeps the later bean.
        Map<String, Map<String, DisambiguationBean>> subjectWordMap = constructSubjectWordMap(disambiguationBeans);
        try {
            // Only this user's fully assigned rows for the requested subjects are considered.
            List<MonitorConfirmableWordEntity> confirmableWordEntities = getMonitorConfirmableWordRecordsBySubjectIdsAndUserId(subjectIds, userId);
            //删除或更新
            for (MonitorConfirmableWordEntity entity : confirmableWordEntities) {
                // Example: an entity with subjectId "S1" and word "sales" resolves to
                // map["S1"]["sales"]. A missing subject or a missing word both give null.
                DisambiguationBean disambiguationBean = Optional.ofNullable(subjectWordMap.get(entity.getSubjectId()))
                        .map(m -> m.get(entity.getWord()))
                        .orElse(null);
                if (disambiguationBean == null) {
                    // A stored row that is absent from the submitted beans is removed, so for
                    // these subjects the kept rows match the beans. Beans without an existing row
                    // are not inserted here.
                    deleteMonitorConfirmableWordEntity(entity);
                    continue;
                }

                updateMonitorConfirmableWordEntity(entity, disambiguationBean);
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Save disambiguation error", e);
            throw new RuntimeException(e);
        }
    }

    @NotNull
    private static Map<String, Map<String, DisambiguationBean>> constructSubjectWordMap(List<DisambiguationBean> disambiguationBeans) {
        // The grouping key is standardised so that it equals the standard-form subjectId stored on
        // entities. The merge function keeps the later of two beans with the same word.
        return disambiguationBeans.stream().collect(Collectors.
                groupingBy(
                        b -> ConversationSubjectUtil.getStandardSubjectId(b.getSubjectId()),
                        Collectors.toMap(DisambiguationBean::getWord, b -> b, (existing, duplicate) -> duplicate))
        );
    }

    private static void deleteMonitorConfirmableWordEntity(MonitorConfirmableWordEntity entityNeedDelete) throws Exception {
        ConversationDBAccessorManager.getDbAccessor().runDMLAction(dbAccessorContext -> {
            // Removal matches subjectId, modelId, userId and word rather than a row id, so every
            // row sharing those four values is deleted along with this one.
            QueryCondition queryCondition = new QueryConditionImpl()
                    .addRestriction(new EqRestriction("subjectId", entityNeedDelete.getSubjectId()))
                    .addRestriction(new EqRestriction("modelId", entityNeedDelete.getModelId()))
                    .addRestriction(new EqRestriction("userId", entityNeedDelete.getUserId()))
                    .addRestriction(new EqRestriction("word", entityNeedDelete.getWord()));
            dbAccessorContext.getDAO(MonitorConfirmableWordDAO.class).remove(queryCondition);
            return null;
        });
    }

    private void updateMonitorConfirmableWordEntity(MonitorConfirmableWordEntity entity, DisambiguationBean disambiguationBean) throws Exception {
        // Mutates the passed entity in place before persisting it. The word and queryId are kept,
        // and the other fields shown are overwritten from the bean, even with nulls.
        entity.setFieldName(disambiguationBean.getFieldName());
        entity.setTransferName(disambiguationBean.getTransferName());
        entity.setIgnored(disambiguationBean.isIgnored());
        entity.setSubjectId(ConversationSubjectUtil.getStandardSubjectId(disambiguationBean.getSubjectId()));
        entity.setTableId(disambiguationBean.getTableId());
        // The bean's wordType must be non-null, or .name() throws NullPointerException.
        entity.setWordType(disambiguationBean.getWordType().name());
        entity.setUserId(disambiguationBean.getUserId());
        entity.setModelId(disambiguationBean.getModelId());
        entity.setDimensionEnum(disambiguationBean.getDimensionEnum());

        ConversationDBAccessorManager.getDbAccessor().runDMLAction((dbAccessorContext) -> {
            MonitorConfirmableWordDAO dAO = dbAccessorContext.getDAO(MonitorConfirmableWordDAO.class);
            // addOrUpdate writes the mutated entity back, so the row keeps its identity and is not
            // duplicated.
            dAO.addOrUpdate(entity);
            return null;
        });
    }

    @Override
    public void deleteConfirmRecords(List<DisambiguationBean> disambiguationBeans) {
        try {
            // All removals share a single runDMLAction, unlike the per-entity deletes in
            // saveConfirmFields. An empty list runs the action with nothing removed.
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(dbAccessorContext -> {
                for (DisambiguationBean disambiguationBean : disambiguationBeans) {
                    // Uses the same four-column key as deleteMonitorConfirmableWordEntity, with
                    // the subjectId standardised so it matches stored rows.
                    QueryCondition queryCondition = new QueryConditionImpl()
                            .addRestriction(new EqRestriction("subjectId", ConversationSubjectUtil.getStandardSubjectId(disambiguationBean.getSubjectId())))
                            .addRestriction(new EqRestriction("modelId", disambiguationBean.getModelId()))
                            .addRestriction(new EqRestriction("userId", disambiguationBean.getUserId()))
                            .addRestriction(new EqRestriction("word", disambiguationBean.getWord()));
                    dbAccessorContext.getDAO(MonitorConfirmableWordDAO.class).remove(queryCondition);
                }
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("delete disambiguation error", e);
            throw new RuntimeException(e);
        }
    }

}
