/*
 * Scheduled job that counts monitor query records for each subject and user pair and saves the
 * counts. run gets subject ids from monitor records whose queryTime falls in the last 30 days,
 * then fetches the user ids for those subjects in one call. It then issues one count query for
 * every subject and user pair and saves each resulting bean through SubjectUserCountRepo. Both
 * repositories are looked up from ConversationContext when the job object is created, so they are
 * shared by every run of that instance.
 */
package com.solberix.plugin.conversation.user.task;

import com.solberix.plugin.conversation.bean.monitor.query.MonitorQueryColumnFilterBean;
import com.solberix.plugin.conversation.bean.monitor.query.MonitorQueryTemplateBean;
import com.solberix.plugin.conversation.bean.monitor.query.MonitorQueryTimeRangeBean;
import com.solberix.plugin.conversation.bean.monitor.record.SubjectUserCountBean;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.monitor.query.FilterOperatorType;
import com.solberix.plugin.conversation.repository.MonitorRepo;
import com.solberix.plugin.conversation.repository.SubjectUserCountRepo;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.fr.cluster.core.ClusterNode;
import com.fr.log.FineLoggerFactory;
import com.fr.scheduler.job.FineScheduleJob;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;
import com.fr.third.v2.org.quartz.JobExecutionContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class ConversationUserSubjectFrequencyTask extends FineScheduleJob {

    /**
     * Resolved at field initialisation, so ConversationContext must be able to supply these beans
     * before the job is instantiated.
     */
    private final MonitorRepo monitorRepo = ConversationContext.getBean(MonitorRepo.class);
    private final SubjectUserCountRepo subjectUserCountRepo = ConversationContext.getBean(SubjectUserCountRepo.class);

    @Override
    public void run(JobExecutionContext jobExecutionContext, ClusterNode clusterNode) throws Exception {
        // 1. 获取监控记录中去重的主题列表
        MonitorQueryTemplateBean monitorQueryTemplateBean = createQueryTemplateBean();
        // The 30-day window only selects which subjects take part; the later per-pair counts set
        // no time range.
        List<String> subjectIds = monitorRepo.getSubjectIds(monitorQueryTemplateBean);
        // 2. 遍历主题列表
        List<SubjectUserCountBean> subjectUserCountBeans = new ArrayList<>();
        // With no subjects the list stays empty, persisting does nothing and the log reports size
        // 0.
        if (CollectionUtils.isNotEmpty(subjectIds)) {// 3. 查询用户列表
            generateSubjectUserCountList(subjectIds, subjectUserCountBeans);
        }
        // 4. 持久化
        persistSubjectUserCount(subjectUserCountBeans);
        FineLoggerFactory.getLogger().info("subject user count size:" + subjectUserCountBeans.size());
    }

    @NotNull
    private static MonitorQueryTemplateBean createQueryTemplateBean() {
        MonitorQueryTemplateBean monitorQueryTemplateBean = new MonitorQueryTemplateBean();
        MonitorQueryTimeRangeBean timeRange = new MonitorQueryTimeRangeBean();
        timeRange.setColumnName("queryTime");
        long now = System.currentTimeMillis();
        // Example: TimeUnit.DAYS.toMillis(30) is 30 × 86,400,000 = 2,592,000,000 ms, so the range
        // is [now − 2,592,000,000, now].
        timeRange.setStartTime(now - TimeUnit.DAYS.toMillis(30));
        timeRange.setEndTime(now);
        monitorQueryTemplateBean.setTimeRange(timeRange);
        return monitorQueryTemplateBean;
    }

    /**
     * 生成主题-用户-数量列表
     * 1. 遍历主题ID
     * 2. 遍历用户ID
     * 3. 查询监控记录表
     * 4. 将查询结果添加到主题-用户-数量列表中
     *
     * @param subjectIds         主题ID列表
     * @param subjectUserCountBeans 主题-用户-数量记录集
     */

    private void generateSubjectUserCountList(List<String> subjectIds, List<SubjectUserCountBean> subjectUserCountBeans) {// 3. 查询用户列表
        // Users are fetched once for all subjects together, so each subject is paired with each
        // returned user, even where that user has no records for it. Example: 3 subjects and 4
        // users give 12 count queries and 12 beans. An empty user list yields no beans.
        List<String> userIds = monitorRepo.getUserIds(subjectIds);
        if (CollectionUtils.isNotEmpty(userIds)) {
            for (String subjectId : subjectIds) {
                for (String userId : userIds) {
                    MonitorQueryTemplateBean userQueryTemplate = new MonitorQueryTemplateBean();
                    MonitorQueryColumnFilterBean subjectFilter = getSubjectFilter(subjectId);
                    MonitorQueryColumnFilterBean userFilter = getUserFilter(userId);
                    // Only the subject and user equality filters are set on this template, and no
                    // time range, so the count is not limited to the 30-day window used above.
                    userQueryTemplate.setFilters(Arrays.asList(subjectFilter, userFilter));
                    long count = monitorRepo.countMonitorQueryRecord(userQueryTemplate);
                    // 4. 添加到主题-用户-数量结果集中
                    SubjectUserCountBean subjectUserCountBean = new SubjectUserCountBean();
                    subjectUserCountBean.setSubjectId(subjectId);
                    subjectUserCountBean.setUserId(userId);
                    subjectUserCountBean.setCount(count);
                    subjectUserCountBeans.add(subjectUserCountBean);
                }
            }
        }
    }

    /**
     * Each bean is saved on its own. A RuntimeException from one save is logged and the loop goes
     * on, so part of the batch may be stored while the rest is not.
     */
    private void persistSubjectUserCount(List<SubjectUserCountBean> subjectUserCountBeans) {
        for (SubjectUserCountBean subjectUserCountBean : subjectUserCountBeans) {
            try {
                subjectUserCountRepo.save(subjectUserCountBean);
            } catch (RuntimeException e) {
                FineLoggerFactory.getLogger().error("Save subject user count error:", e);
            }
        }
    }

    @NotNull
    private static MonitorQueryColumnFilterBean getUserFilter(String userId) {
        MonitorQueryColumnFilterBean userFilter = new MonitorQueryColumnFilterBean();
        // The column names "userId" and "subjectId" must match the monitor record columns that
        // countMonitorQueryRecord filters on.
        userFilter.setColumnName("userId");
        userFilter.setOperator(FilterOperatorType.EQUALS);
        userFilter.setColumnValue(userId);
        return userFilter;
    }

    @NotNull
    private static MonitorQueryColumnFilterBean getSubjectFilter(String subjectId) {
        MonitorQueryColumnFilterBean subjectFilter = new MonitorQueryColumnFilterBean();
        subjectFilter.setColumnName("subjectId");
        subjectFilter.setOperator(FilterOperatorType.EQUALS);
        // The filter uses the id normalised by getStandardSubjectId, while the saved bean keeps
        // the raw id returned by getSubjectIds.
        subjectFilter.setColumnValue(ConversationSubjectUtil.getStandardSubjectId(subjectId));
        return subjectFilter;
    }

}
