/*
 * Scheduled job that counts, for each subject and user, how many monitored queries there were and
 * saves one count per pair. run first asks the monitor repository for the subject ids recorded in
 * the last 30 days. generateSubjectUserCountList then fetches user ids and counts every
 * subject-user pair on the monitor reader thread pool. Finally, persistSubjectUserCount saves the
 * results one by one. The result list is created in run and filled in place by the generator.
 */
package com.solberix.plugin.conversation.user.task;

import com.solberix.plugin.conversation.bean.monitor.query.MonitorQueryColumnFilterBean;
import com.solberix.plugin.conversation.bean.monitor.query.MonitorQueryTemplateBean;
import com.solberix.plugin.conversation.bean.monitor.query.MonitorQueryTimeRangeBean;
import com.solberix.plugin.conversation.bean.monitor.record.SubjectUserCountBean;
import com.solberix.plugin.ai.base.repository.MonitorRepo;
import com.solberix.plugin.ai.base.repository.SubjectUserCountRepo;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.monitor.query.FilterOperatorType;
import com.solberix.plugin.conversation.thread.ConversationThreadPool;
import com.solberix.plugin.conversation.thread.ConversationThreadPoolManager;
import com.solberix.plugin.conversation.util.ConcurrentUtils;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.fr.cluster.core.ClusterNode;
import com.fr.log.FineLoggerFactory;
import com.fr.scheduler.job.FineScheduleJob;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;
import com.fr.third.v2.org.quartz.JobExecutionContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class ConversationUserSubjectFrequencyTask extends FineScheduleJob {
    private final MonitorRepo monitorRepo = ConversationContext.getBean(MonitorRepo.class);
    private final SubjectUserCountRepo subjectUserCountRepo = ConversationContext.getBean(SubjectUserCountRepo.class);
    /**
     * Shared pool for monitor reads, where each submitted task is awaited right after it is
     * submitted.
     */
    private final ConversationThreadPool monitorReaderThreadPool = ConversationThreadPoolManager.MONITOR_RECORD_READER.getConversationTreadPool();

    public void run(final JobExecutionContext jobExecutionContext, ClusterNode clusterNode) throws Exception {
        //最近30天检索记录到的所有主题
        final List<String> subjectIds = monitorRepo.getSubjectIds(createQueryTemplateBean());
        //计算每个主题下，每个用户的查询次数
        final List<SubjectUserCountBean> subjectUserCountBeans = new ArrayList<>();
        // With no subjects nothing is counted, so the persist step gets an empty list and the log
        // reports size 0.
        if (CollectionUtils.isNotEmpty(subjectIds)) {
            generateSubjectUserCountList(subjectIds, subjectUserCountBeans);
        }
        //持久化起来
        persistSubjectUserCount(subjectUserCountBeans);
        FineLoggerFactory.getLogger().info("subject user count size:" + subjectUserCountBeans.size());
    }

    @NotNull
    private static MonitorQueryTemplateBean createQueryTemplateBean() {
        final MonitorQueryTemplateBean monitorQueryTemplateBean = new MonitorQueryTemplateBean();
        final MonitorQueryTimeRangeBean timeRange = new MonitorQueryTimeRangeBean();
        timeRange.setColumnName("queryTime");
        final long now = System.currentTimeMillis();
        // 30 days is 2,592,000,000 ms, so the window on queryTime runs from that long before now
        // up to now.
        timeRange.setStartTime(now - TimeUnit.DAYS.toMillis(30));
        timeRange.setEndTime(now);
        monitorQueryTemplateBean.setTimeRange(timeRange);
        return monitorQueryTemplateBean;
    }

    private void generateSubjectUserCountList(List<String> subjectIds, List<SubjectUserCountBean> subjectUserCountBeans) {
        // User ids are looked up for all subjects together and then crossed with every subject. So
        // 3 subjects and 4 users give 12 count queries and 12 beans, including any pair whose
        // count is 0.
        final Future<List<String>> userIdsFuture = monitorReaderThreadPool.submit(() -> monitorRepo.getUserIds(subjectIds));
        final List<String> userIds = ConcurrentUtils.futureGetWithTimeout(userIdsFuture);
        if (CollectionUtils.isNotEmpty(userIds)) {
            for (final String subjectId : subjectIds) {
                for (final String userId : userIds) {
                    // A fresh template is needed for each pair because the lambda below captures
                    // it. It carries only the two equality filters and, unlike the subject-id
                    // template, sets no time range.
                    final MonitorQueryTemplateBean userQueryTemplate = new MonitorQueryTemplateBean();
                    final MonitorQueryColumnFilterBean subjectFilter = getSubjectFilter(subjectId);
                    final MonitorQueryColumnFilterBean userFilter = getUserFilter(userId);
                    userQueryTemplate.setFilters(Arrays.asList(subjectFilter, userFilter));
                    final Future<Long> countFuture = monitorReaderThreadPool.submit(() -> monitorRepo.countMonitorQueryRecord(userQueryTemplate));
                    // Waiting here makes the count queries run one after another, even though they
                    // go through the pool.
                    final long count = ConcurrentUtils.futureGetWithTimeout(countFuture);
                    final SubjectUserCountBean subjectUserCountBean = new SubjectUserCountBean();
                    // The bean keeps the subject id as given, while the filter matches on the
                    // standardized form from ConversationSubjectUtil.
                    subjectUserCountBean.setSubjectId(subjectId);
                    subjectUserCountBean.setUserId(userId);
                    subjectUserCountBean.setCount(count);
                    subjectUserCountBeans.add(subjectUserCountBean);
                }
            }
        }
    }

    private void persistSubjectUserCount(List<SubjectUserCountBean> subjectUserCountBeans) {
        for (SubjectUserCountBean subjectUserCountBean : subjectUserCountBeans) {
            // A runtime failure on one bean is logged and skipped, so the remaining counts are
            // still saved.
            try {
                subjectUserCountRepo.save(subjectUserCountBean);
            } catch (RuntimeException e) {
                FineLoggerFactory.getLogger().error("Save subject user count error:", e);
            }
        }
    }

    @NotNull
    private static MonitorQueryColumnFilterBean getUserFilter(String userId) {
        final MonitorQueryColumnFilterBean userFilter = new MonitorQueryColumnFilterBean();
        userFilter.setColumnName("userId");
        userFilter.setOperator(FilterOperatorType.EQUALS);
        userFilter.setColumnValue(userId);
        return userFilter;
    }

    @NotNull
    private static MonitorQueryColumnFilterBean getSubjectFilter(String subjectId) {
        final MonitorQueryColumnFilterBean subjectFilter = new MonitorQueryColumnFilterBean();
        subjectFilter.setColumnName("subjectId");
        subjectFilter.setOperator(FilterOperatorType.EQUALS);
        // Matches on the standardized subject id, not the raw one returned by getSubjectIds.
        subjectFilter.setColumnValue(ConversationSubjectUtil.getStandardSubjectId(subjectId));
        return subjectFilter;
    }
}
