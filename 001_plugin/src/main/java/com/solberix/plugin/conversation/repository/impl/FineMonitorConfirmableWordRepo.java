/*
 * Reads and updates monitor records of confirmable words, meaning words of a query that were
 * ambiguous or missing, through MonitorConfirmableWordDAO. Most reads are submitted to a reader
 * thread pool, and the caller blocks on the Future through ConcurrentUtils.futureGetWithTimeout.
 * Confirmation updates go to a writer pool, so that method returns at once. Subject ids pass
 * through ConversationSubjectUtil.getStandardSubjectId when records are updated, filtered or
 * deleted, so the lookups compare against the same form that was stored. Failures are logged and
 * rethrown as RuntimeException.
 */
package com.solberix.plugin.conversation.repository.impl;

import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.dao.monitor.MonitorConfirmableWordDAO;
import com.solberix.plugin.conversation.entity.monitor.MonitorConfirmableWordEntity;
import com.solberix.plugin.conversation.repository.MonitorConfirmableWordRepo;
import com.solberix.plugin.conversation.thread.ConversationThreadPool;
import com.solberix.plugin.conversation.thread.ConversationThreadPoolManager;
import com.solberix.plugin.conversation.util.ConcurrentUtils;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.stable.query.restriction.impl.InRestriction;
import com.fr.stable.query.restriction.impl.NeqRestriction;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Holds only the two pools; each method builds its own query condition, so calls share no other
 * state.
 */
@AutoBind
public class FineMonitorConfirmableWordRepo implements MonitorConfirmableWordRepo {

    /**
     * Used only by updateConfirmFields; the task is handed off with execute, so the caller gets no
     * result back from it.
     */
    private final ConversationThreadPool monitorWriterThreadPool = ConversationThreadPoolManager.MONITOR_RECORD_WRITER.getConversationTreadPool();

    /**
     * Shared by every lookup that wraps its query in a Future.
     */
    private final ConversationThreadPool monitorReaderThreadPool = ConversationThreadPoolManager.MONITOR_RECORD_READER.getConversationTreadPool();


    /**
     * 获得监控数据，歧义数据
     *
     * @param queryId
     * @return
     */
    @Override
    public List<MonitorConfirmableWordEntity> getMonitorDisambiguationRecords(String queryId) {
        // The query runs on a reader-pool thread while this thread waits in futureGetWithTimeout
        // with the helper's default limit. A failure inside the task is logged there and rethrown
        // into the Future.
        Future<List<MonitorConfirmableWordEntity>> future = monitorReaderThreadPool.submit(() -> {
            try {
                // Disambiguation and Missing are the two wordConfirmType values the shown code
                // filters on; rows of any type come back only from the lookups that filter on
                // query id alone.
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("queryId", queryId))
                        .addRestriction(new EqRestriction("wordConfirmType", "Disambiguation"));
                return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                    MonitorConfirmableWordDAO dao = context.getDAO(MonitorConfirmableWordDAO.class);
                    return dao.find(condition);
                });
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Get monitor disambiguation record error", e);
                throw new RuntimeException(e);
            }
        });
        return ConcurrentUtils.futureGetWithTimeout(future);
    }

    /**
     * 查询监控数据，查询缺失数据
     *
     * @param queryId
     * @return
     */
    @Override
    public List<MonitorConfirmableWordEntity> getMonitorMissingWordRecords(String queryId) {
        // Works like the disambiguation lookup, but selects rows of type Missing.
        Future<List<MonitorConfirmableWordEntity>> future = monitorReaderThreadPool.submit(() -> {
            try {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("queryId", queryId))
                        .addRestriction(new EqRestriction("wordConfirmType", "Missing"));
                return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                    MonitorConfirmableWordDAO dao = context.getDAO(MonitorConfirmableWordDAO.class);
                    return dao.find(condition);
                });
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Get monitor missing word record error", e);
                throw new RuntimeException(e);
            }
        });
        return ConcurrentUtils.futureGetWithTimeout(future);
    }

    @Override
    public List<MonitorConfirmableWordEntity> getMonitorDisambiguationRecords(Set<String> queryIds) {
        // In the Set variant, InRestriction matches any of the given query ids, so one query
        // serves a whole batch.
        Future<List<MonitorConfirmableWordEntity>> future = monitorReaderThreadPool.submit(() -> {
            try {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new InRestriction("queryId", queryIds))
                        .addRestriction(new EqRestriction("wordConfirmType", "Disambiguation"));
                return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                    MonitorConfirmableWordDAO dao = context.getDAO(MonitorConfirmableWordDAO.class);
                    return dao.find(condition);
                });
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Get monitor disambiguation records error", e);
                throw new RuntimeException(e);
            }
        });
        return ConcurrentUtils.futureGetWithTimeout(future);
    }

    @Override
    public List<MonitorConfirmableWordEntity> getMonitorMissingWordRecords(Set<String> queryIds) {
        Future<List<MonitorConfirmableWordEntity>> future = monitorReaderThreadPool.submit(() -> {
            try {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new InRestriction("queryId", queryIds))
                        .addRestriction(new EqRestriction("wordConfirmType", "Missing"));
                return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                    MonitorConfirmableWordDAO dao = context.getDAO(MonitorConfirmableWordDAO.class);
                    return dao.find(condition);
                });
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Get monitor missing word record error", e);
                throw new RuntimeException(e);
            }
        });
        return ConcurrentUtils.futureGetWithTimeout(future);
    }

    /**
     * Returns rows of every confirm type for the query; updateConfirmFields loads the rows it
     * rewrites through this method.
     */
    @Override
    public List<MonitorConfirmableWordEntity> getMonitorConfirmableWordRecords(String queryId) {
        Future<List<MonitorConfirmableWordEntity>> future = monitorReaderThreadPool.submit(() -> {
            try {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("queryId", queryId));
                return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                    MonitorConfirmableWordDAO dao = context.getDAO(MonitorConfirmableWordDAO.class);
                    return dao.find(condition);
                });
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Get monitor confirmable word record error", e);
                throw new RuntimeException(e);
            }
        });
        return ConcurrentUtils.futureGetWithTimeout(future);
    }

    @Override
    public List<MonitorConfirmableWordEntity> getMonitorConfirmableWordRecords(Set<String> queryIds) {
        // Unlike the other lookups, this one runs on the calling thread, with no pool and no
        // timeout.
        try {
            QueryCondition condition = new QueryConditionImpl()
                    .addRestriction(new InRestriction("queryId", queryIds));
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                MonitorConfirmableWordDAO dao = context.getDAO(MonitorConfirmableWordDAO.class);
                return dao.find(condition);
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get monitor confirmable word records error", e);
            throw new RuntimeException(e);
        }
    }


    /**
     * 根据主题id和用户id获得相应的监控数据
     *
     * @param subjectIds
     * @param userId
     * @return
     */
    @Override
    public List<MonitorConfirmableWordEntity> getMonitorConfirmableWordRecordsBySubjectIdsAndUserId(List<String> subjectIds, String userId) {
        Future<List<MonitorConfirmableWordEntity>> future = monitorReaderThreadPool.submit(() -> {
            try {
                // Normalizing the ids matches how updateConfirmFields stores subjectId; ids that
                // normalize to the same value merge in the set.
                Set<String> updatedSubjectIds = subjectIds.stream()
                        .map(ConversationSubjectUtil::getStandardSubjectId)
                        .collect(Collectors.toSet());
                // The not-null restrictions on wordType, modelId and tableId limit the result to
                // rows whose confirmation fields were filled in, and those are among the fields
                // updateConfirmFields sets.
                QueryCondition condition = new QueryConditionImpl().addRestriction(new InRestriction("subjectId", updatedSubjectIds))
                        .addRestriction(new EqRestriction("userId", userId))
                        .addRestriction(new NeqRestriction("wordType", null))
                        .addRestriction(new NeqRestriction("modelId", null))
                        .addRestriction(new NeqRestriction("tableId", null));
                return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                    MonitorConfirmableWordDAO dao = context.getDAO(MonitorConfirmableWordDAO.class);
                    return dao.find(condition);
                });
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Get monitor confirmable word records error", e);
                throw new RuntimeException(e);
            }
        });
        // This lookup waits up to one minute, passed explicitly instead of the helper's default.
        return ConcurrentUtils.futureGetWithTimeout(future, 1L, TimeUnit.MINUTES);
    }

    /**
     * 更新歧义确认的相关字段
     *
     * @param queryId             问题id
     * @param disambiguationBeans 所有歧义对象
     */
    @Override
    public void updateConfirmFields(String queryId, List<DisambiguationBean> disambiguationBeans) {
        // The work runs on the writer pool, so the method returns before any row changes, and the
        // caller cannot tell whether the update succeeded.
        monitorWriterThreadPool.execute(() -> {
            // Beans are keyed by word. Words must be distinct, because toMap throws
            // IllegalStateException on a duplicate key, and this line sits before the try.
            Map<String, DisambiguationBean> wordMap = disambiguationBeans.stream().collect(Collectors.toMap(DisambiguationBean::getWord, b -> b));
            try {
                // 把相应的records取出，然后按照word对应的数据赋值
                List<MonitorConfirmableWordEntity> confirmableWordEntities = getMonitorConfirmableWordRecords(queryId);
                // The rows come from a reader-pool lookup, and the writer task blocks until that
                // lookup finishes or times out.
                for (MonitorConfirmableWordEntity entity : confirmableWordEntities) {
                    DisambiguationBean disambiguationBean = wordMap.get(entity.getWord());
                    // A stored word with no matching bean is logged and left unchanged; a bean
                    // whose word has no stored row changes nothing.
                    if (disambiguationBean == null) {
                        FineLoggerFactory.getLogger().info("Can't find disambiguation bean for word {}", entity.getWord());
                        continue;
                    }
                    entity.setFieldName(disambiguationBean.getFieldName());
                    entity.setIgnored(disambiguationBean.isIgnored());
                    // The id is stored in standard form so that the subject-and-user lookup and
                    // deleteConfirmRecords, which normalize the same way, can match it.
                    entity.setSubjectId(ConversationSubjectUtil.getStandardSubjectId(disambiguationBean.getSubjectId()));
                    entity.setTableId(disambiguationBean.getTableId());
                    entity.setWordType(disambiguationBean.getWordType().name());
                    entity.setUserId(disambiguationBean.getUserId());
                    entity.setModelId(disambiguationBean.getModelId());
                    // Each row is saved in its own DML action, so a failure on one row stops the
                    // loop after the earlier rows were already written.
                    ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                        MonitorConfirmableWordDAO dao = context.getDAO(MonitorConfirmableWordDAO.class);
                        dao.addOrUpdate(entity);
                        return null;
                    });
                }
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Update disambiguation error", e);
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * 按照subjectId、modelId、userId和word删除对应的确认记录
     *
     * @param disambiguationBeans
     */
    @Override
    public void deleteConfirmRecords(List<DisambiguationBean> disambiguationBeans) {
        try {
            // All removes share one DML action; each bean removes only the rows that match its
            // normalized subject id, model id, user id and word together.
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                for (DisambiguationBean disambiguationBean : disambiguationBeans) {
                    QueryCondition condition = new QueryConditionImpl().addRestriction(new EqRestriction("subjectId", ConversationSubjectUtil.getStandardSubjectId(disambiguationBean.getSubjectId())))
                            .addRestriction(new EqRestriction("modelId", disambiguationBean.getModelId()))
                            .addRestriction(new EqRestriction("userId", disambiguationBean.getUserId()))
                            .addRestriction(new EqRestriction("word", disambiguationBean.getWord()));
                    context.getDAO(MonitorConfirmableWordDAO.class).remove(condition);
                }
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("delete disambiguation error", e);
            throw new RuntimeException(e);
        }
    }

}
