/*
 * Reads and writes per-user, per-subject disambiguation records kept in one table, where a boolean
 * "word" column separates word entries from sentence entries. Every read is submitted to a thread
 * pool, and the caller blocks on the returned future through ConcurrentUtils.futureGetWithTimeout.
 * The two reads that take a user and a subject list wait up to 30 seconds, while the others use
 * that helper's default. The two save methods hand their upserts to a pool with execute and do not
 * wait on them, while the delete runs directly in the calling thread. Database failures inside
 * tasks are wrapped in RuntimeException.
 */
package com.solberix.plugin.conversation.repository.impl;

import com.solberix.plugin.conversation.bean.session.SubjectSentenceDisambiguationBean;
import com.solberix.plugin.conversation.bean.session.SubjectWordDisambiguationBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.dao.statistics.SubjectDisambiguationDAO;
import com.solberix.plugin.conversation.repository.SubjectDisambiguationRepo;
import com.solberix.plugin.conversation.thread.ConversationThreadPool;
import com.solberix.plugin.conversation.thread.ConversationThreadPoolManager;
import com.solberix.plugin.conversation.util.ConcurrentUtils;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.stable.query.restriction.impl.InRestriction;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@AutoBind
public class FineSubjectDisambiguationRepo implements SubjectDisambiguationRepo {

    /**
     * Pool for the four find methods; each one submits a single query task and blocks on its
     * future.
     */
    private final ConversationThreadPool conversationReaderThreadPool = ConversationThreadPoolManager.MONITOR_RECORD_READER.getConversationTreadPool();

    /**
     * Pool used by the two save methods; it is obtained from the same manager entry as the reader
     * pool above.
     */
    private final ConversationThreadPool conversationWriterThreadPool = ConversationThreadPoolManager.MONITOR_RECORD_READER.getConversationTreadPool();

    /**
     * Returns the word entries (word = true) for one user across the given subjects. Subject ids
     * are deduplicated through a HashSet before the IN restriction is built.
     */
    @Override
    public List<SubjectWordDisambiguationBean> findWordDisambiguationByUserIdAndSubjectIds(final String userId, final List<String> subjectIds) {
        Future<List<SubjectWordDisambiguationBean>> future = conversationReaderThreadPool.submit(() -> {
            try {
                return ConversationDBAccessorManager.getDbAccessor().runQueryAction(daoContext -> {
                    QueryConditionImpl queryCondition = new QueryConditionImpl();
                    queryCondition.addRestriction(new EqRestriction("userId", userId)).addRestriction(new InRestriction("subjectId", new HashSet<>(subjectIds)))
                            .addRestriction(new EqRestriction("word", true));
                    return ((SubjectDisambiguationDAO) daoContext.getDAO(SubjectDisambiguationDAO.class))
                            .find(queryCondition).stream()
                            .map(SubjectWordDisambiguationBean::fromEntity)
                            .collect(Collectors.toList());
                });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The caller blocks for at most 30 seconds; ConcurrentUtils decides what happens on
        // timeout or on a failed task.
        return ConcurrentUtils.futureGetWithTimeout(future, 30, TimeUnit.SECONDS);
    }

    /**
     * Same query as the word variant except that it filters on word = false and maps rows into
     * sentence beans.
     */
    @Override
    public List<SubjectSentenceDisambiguationBean> findSentenceDisambiguationByUserIdAndSubjectIds(final String userId, final List<String> subjectIds) {
        Future<List<SubjectSentenceDisambiguationBean>> future = conversationReaderThreadPool.submit(() -> {
            try {
                return ConversationDBAccessorManager.getDbAccessor().runQueryAction(daoContext -> {
                    QueryConditionImpl queryCondition = new QueryConditionImpl();
                    queryCondition.addRestriction(new EqRestriction("userId", userId)).addRestriction(new InRestriction("subjectId", new HashSet<>(subjectIds)))
                            .addRestriction(new EqRestriction("word", false));
                    return ((SubjectDisambiguationDAO) daoContext.getDAO(SubjectDisambiguationDAO.class))
                            .find(queryCondition).stream()
                            .map(SubjectSentenceDisambiguationBean::fromEntity)
                            .collect(Collectors.toList());
                });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return ConcurrentUtils.futureGetWithTimeout(future, 30, TimeUnit.SECONDS);
    }

    /**
     * Filters only on subjectId, with no userId or word restriction. Rows of every user and of
     * both kinds come back, and each is mapped through SubjectWordDisambiguationBean.fromEntity.
     */
    @Override
    public List<SubjectWordDisambiguationBean> findBySubjectId(String subjectId) {
        Future<List<SubjectWordDisambiguationBean>> future = conversationReaderThreadPool.submit(() -> {
            try {
                return ConversationDBAccessorManager.getDbAccessor().runQueryAction(daoContext -> {
                    QueryConditionImpl queryCondition = new QueryConditionImpl();
                    queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                    return ((SubjectDisambiguationDAO) daoContext.getDAO(SubjectDisambiguationDAO.class))
                            .find(queryCondition).stream()
                            .map(SubjectWordDisambiguationBean::fromEntity)
                            .collect(Collectors.toList());
                });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Uses the helper overload without an explicit timeout, unlike the 30-second waits above.
        return ConcurrentUtils.futureGetWithTimeout(future);
    }

    /**
     * Filters on subjectId and userId but not on the word flag, so word and sentence rows are both
     * mapped into word beans.
     */
    @Override
    public List<SubjectWordDisambiguationBean> findBySubjectIdAndUserId(String subjectId, String userId) {
        Future<List<SubjectWordDisambiguationBean>> future = conversationReaderThreadPool.submit(() -> {
            try {
                return ConversationDBAccessorManager.getDbAccessor().runQueryAction(daoContext -> {
                    QueryConditionImpl queryCondition = new QueryConditionImpl();
                    queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                    queryCondition.addRestriction(new EqRestriction("userId", userId));
                    return ((SubjectDisambiguationDAO) daoContext.getDAO(SubjectDisambiguationDAO.class))
                            .find(queryCondition).stream()
                            .map(SubjectWordDisambiguationBean::fromEntity)
                            .collect(Collectors.toList());
                });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return ConcurrentUtils.futureGetWithTimeout(future);
    }

    /**
     * Upserts each bean through addOrUpdate inside one DML action run on the writer pool. The
     * method returns after handing the task to the pool, so it gives the caller no result from the
     * write itself.
     */
    @Override
    public void saveWordDisambiguationList(List<SubjectWordDisambiguationBean> subjectWordDisambiguationBean) {
        if (null == subjectWordDisambiguationBean || subjectWordDisambiguationBean.isEmpty()) {
            // 空数据不保存
            return;
        }

        // The task captures the caller's list reference, so changes the caller makes to that list
        // before the task runs are seen by the write.
        conversationWriterThreadPool.execute(() -> {
            try {
                ConversationDBAccessorManager.getDbAccessor().runDMLAction(daoContext -> {
                    SubjectDisambiguationDAO subjectDisambiguationDAO = (SubjectDisambiguationDAO) daoContext.getDAO(SubjectDisambiguationDAO.class);
                    for (SubjectWordDisambiguationBean bean : subjectWordDisambiguationBean) {
                        subjectDisambiguationDAO.addOrUpdate(bean.toEntity());
                    }
                    return null;
                });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Sentence counterpart of saveWordDisambiguationList, with the same null-or-empty early return
     * and the same addOrUpdate loop.
     */
    @Override
    public void saveSentenceDisambiguationList(List<SubjectSentenceDisambiguationBean> subjectSentenceDisambiguationBeans) {
        if (null == subjectSentenceDisambiguationBeans || subjectSentenceDisambiguationBeans.isEmpty()) {
            return;
        }
        conversationWriterThreadPool.execute(() -> {
            try {
                ConversationDBAccessorManager.getDbAccessor().runDMLAction(daoContext -> {
                    SubjectDisambiguationDAO subjectDisambiguationDAO = (SubjectDisambiguationDAO) daoContext.getDAO(SubjectDisambiguationDAO.class);
                    for (SubjectSentenceDisambiguationBean bean : subjectSentenceDisambiguationBeans) {
                        subjectDisambiguationDAO.addOrUpdate(bean.toEntity());
                    }
                    return null;
                });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Removes every record, word and sentence alike, for one subject and user. A null subjectId or
     * userId turns the call into a no-op instead of a delete with a null restriction. Unlike the
     * saves, it runs in the calling thread, so a failure reaches the caller as a RuntimeException.
     */
    @Override
    public void deleteBySubjectIdAndUserId(String subjectId, String userId) {
        if (null == subjectId || null == userId) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(daoContext -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                queryCondition.addRestriction(new EqRestriction("userId", userId));
                ((SubjectDisambiguationDAO) daoContext.getDAO(SubjectDisambiguationDAO.class)).remove(queryCondition);
                return null;
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
