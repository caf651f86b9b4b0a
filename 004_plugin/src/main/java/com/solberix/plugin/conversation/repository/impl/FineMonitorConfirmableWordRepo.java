/*
 * Reads and updates confirmable-word records for monitored queries through the conversation DB
 * accessor. Every read builds a query condition on the query id, taking either one id or a set of
 * ids, and some reads also filter on the confirm type "Disambiguation" or "Missing". Each read
 * runs the condition through MonitorConfirmableWordDAO.find inside a query action.
 * updateConfirmFields reuses the unfiltered single-id read, copies matching bean values onto each
 * loaded entity and writes it back. Failures are logged and rethrown as RuntimeException.
 */
package com.solberix.plugin.conversation.repository.impl;

import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.dao.monitor.MonitorConfirmableWordDAO;
import com.solberix.plugin.conversation.entity.monitor.MonitorConfirmableWordEntity;
import com.solberix.plugin.conversation.repository.MonitorConfirmableWordRepo;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.stable.query.restriction.impl.InRestriction;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

@AutoBind
public class FineMonitorConfirmableWordRepo implements MonitorConfirmableWordRepo {

    @Override
    public List<MonitorConfirmableWordEntity> getMonitorDisambiguationRecords(String queryId) {
        try {
            // Both restrictions are added to one condition, so the lookup is narrowed by query id
            // and by the "Disambiguation" confirm type.
            QueryCondition condition = new QueryConditionImpl()
                    .addRestriction(new EqRestriction("queryId", queryId))
                    .addRestriction(new EqRestriction("wordConfirmType", "Disambiguation"));
            // The lambda gets a DB context from runQueryAction and returns the DAO result list,
            // which is passed straight back to the caller.
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(
                    context -> context.getDAO(MonitorConfirmableWordDAO.class).find(condition)
            );
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get monitor disambiguation record error", e);
            // Any exception is logged first and then wrapped, so callers only ever see an
            // unchecked exception from this method.
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<MonitorConfirmableWordEntity> getMonitorMissingWordRecords(String queryId) {
        try {
            QueryCondition condition = new QueryConditionImpl()
                    .addRestriction(new EqRestriction("queryId", queryId))
                    .addRestriction(new EqRestriction("wordConfirmType", "Missing"));
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(
                    context -> context.getDAO(MonitorConfirmableWordDAO.class).find(condition)
            );
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get monitor missing word record error", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<MonitorConfirmableWordEntity> getMonitorDisambiguationRecords(Set<String> queryIds) {
        try {
            // InRestriction matches any query id in the set, so one query fetches the records for
            // many queries at once.
            QueryCondition condition = new QueryConditionImpl()
                    .addRestriction(new InRestriction("queryId", queryIds))
                    .addRestriction(new EqRestriction("wordConfirmType", "Disambiguation"));
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(
                    context -> context.getDAO(MonitorConfirmableWordDAO.class).find(condition)
            );
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get monitor disambiguation records error", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<MonitorConfirmableWordEntity> getMonitorMissingWordRecords(Set<String> queryIds) {
        try {
            // This is the batch form of the missing-word lookup: it uses the id set with the
            // "Missing" type.
            QueryCondition condition = new QueryConditionImpl()
                    .addRestriction(new InRestriction("queryId", queryIds))
                    .addRestriction(new EqRestriction("wordConfirmType", "Missing"));
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(
                    context -> context.getDAO(MonitorConfirmableWordDAO.class).find(condition)
            );
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get monitor missing word record error", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<MonitorConfirmableWordEntity> getMonitorConfirmableWordRecords(String queryId) {
        try {
            // No confirm-type restriction is added here, so rows of every type for the query come
            // back, both Disambiguation and Missing.
            QueryCondition condition = new QueryConditionImpl()
                    .addRestriction(new EqRestriction("queryId", queryId));
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(
                    context -> context.getDAO(MonitorConfirmableWordDAO.class).find(condition)
            );
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get monitor confirmable word record error", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<MonitorConfirmableWordEntity> getMonitorConfirmableWordRecords(Set<String> queryIds) {
        try {
            QueryCondition condition = new QueryConditionImpl()
                    .addRestriction(new InRestriction("queryId", queryIds));
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(
                    context -> context.getDAO(MonitorConfirmableWordDAO.class).find(condition)
            );
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get monitor confirmable word records error", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void updateConfirmFields(String queryId, List<DisambiguationBean> disambiguationBeans) {
        // Keys are the bean words. Collectors.toMap throws IllegalStateException on two beans with
        // the same word, and this runs before the try, so that failure is neither logged nor
        // wrapped.
        Map<String, DisambiguationBean> wordMap = disambiguationBeans.stream()
                .collect(Collectors.toMap(DisambiguationBean::getWord, b -> b));
        try {
            // All record types for the query are loaded, so a bean can update a Missing row as
            // well as a Disambiguation row with the same word.
            List<MonitorConfirmableWordEntity> confirmableWordEntities = getMonitorConfirmableWordRecords(queryId);
            for (MonitorConfirmableWordEntity entity : confirmableWordEntities) {
                DisambiguationBean disambiguationBean = wordMap.get(entity.getWord());
                // An entity whose word has no bean is left unchanged and is not written. For
                // example, with stored words "a" and "b" and beans only for "a", only "a" is
                // saved.
                if (disambiguationBean == null) {
                    FineLoggerFactory.getLogger().info("Can't find disambiguation bean for word {}", entity.getWord());
                    continue;
                }
                entity.setFieldName(disambiguationBean.getFieldName());
                entity.setIgnored(disambiguationBean.isIgnored());
                entity.setSubjectId(disambiguationBean.getSubjectId());
                entity.setTableId(disambiguationBean.getTableId());
                // The word type is stored as the enum constant's name. A null word type raises a
                // NullPointerException, which the catch below logs and rethrows.
                entity.setWordType(disambiguationBean.getWordType().name());
                entity.setUserId(disambiguationBean.getUserId());
                // Each matched entity is written by its own runDMLAction call, so there is one DML
                // action per updated word, not one for the whole loop.
                ConversationDBAccessorManager.getDbAccessor().runDMLAction(
                        context -> {
                            context.getDAO(MonitorConfirmableWordDAO.class).addOrUpdate(entity);
                            // runDMLAction expects the lambda to return a value, so null is
                            // returned after the write.
                            return null;
                        }
                );
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Update disambiguation error", e);
            throw new RuntimeException(e);
        }
    }
}
