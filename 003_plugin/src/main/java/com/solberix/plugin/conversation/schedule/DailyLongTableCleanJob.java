/*
 * Scheduled job that trims large conversation tables. On each run where the clean job is enabled
 * in TableCleanJobConfig, it counts each configured table's rows through TableCleanTaskRepo. For
 * every table above 500000 rows, it hands the table's bean and the number of rows beyond 200000 to
 * TableCleanTaskDispatcher. The table set is built once per job instance in the constructor: one
 * main table with two sub tables linked by queryId, plus three standalone tables.
 */
package com.solberix.plugin.conversation.schedule;

import com.solberix.plugin.conversation.bean.clean.AssociationMainTableBean;
import com.solberix.plugin.conversation.bean.clean.AssociationSubTableBean;
import com.solberix.plugin.conversation.bean.clean.SingleTableBean;
import com.solberix.plugin.conversation.bean.clean.TableCleanBean;
import com.solberix.plugin.conversation.clean.TableCleanTaskDispatcher;
import com.solberix.plugin.conversation.config.TableCleanJobConfig;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dao.SubjectWordFrequencyDAO;
import com.solberix.plugin.conversation.dao.monitor.MonitorConfirmableWordDAO;
import com.solberix.plugin.conversation.dao.monitor.MonitorFeedbackDAO;
import com.solberix.plugin.conversation.dao.monitor.MonitorQueryRecordDAO;
import com.solberix.plugin.conversation.dao.statistics.SubjectDisambiguationDAO;
import com.solberix.plugin.conversation.dao.statistics.SubjectUserCountDAO;
import com.solberix.plugin.conversation.entity.SubjectWordFrequencyEntity;
import com.solberix.plugin.conversation.entity.monitor.MonitorConfirmableWordEntity;
import com.solberix.plugin.conversation.entity.monitor.MonitorFeedbackRecordEntity;
import com.solberix.plugin.conversation.entity.monitor.MonitorQueryRecordEntity;
import com.solberix.plugin.conversation.entity.statistics.SubjectDisambiguationEntity;
import com.solberix.plugin.conversation.entity.statistics.SubjectUserCountEntity;
import com.solberix.plugin.conversation.repository.TableCleanTaskRepo;
import com.solberix.plugin.conversation.type.TableCleanTaskType;
import com.fr.cluster.core.ClusterNode;
import com.fr.log.FineLoggerFactory;
import com.fr.scheduler.job.FineScheduleJob;
import com.fr.third.v2.org.quartz.JobExecutionContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DailyLongTableCleanJob extends FineScheduleJob {

    /**
     * Maps each table name to its clean bean and is filled by the constructor. The key equals the
     * table name passed to the bean, and the loop uses it both to look up the bean and in log
     * messages.
     */
    private final Map<String, TableCleanBean> tablesToClean;

    /**
     * Both collaborators are looked up in ConversationContext when the job instance is created, so
     * the context must be ready before the scheduler instantiates this job.
     */
    private final TableCleanTaskDispatcher tableCleanTaskDispatcher =
            ConversationContext.getBean(TableCleanTaskDispatcher.class);

    private final TableCleanTaskRepo tableCleanTaskRepo =
            ConversationContext.getBean(TableCleanTaskRepo.class);

    public DailyLongTableCleanJob() {
        this.tablesToClean = getTablesToClean();
    }

    @Override
    public void run(JobExecutionContext jobExecutionContext, ClusterNode clusterNode) {
        // The flag is read on every run, so changing the setting takes effect at the next firing.
        // When it is off, no table is counted.
        if (!TableCleanJobConfig.getInstance().isJobEnabled()) {
            return;
        }
        FineLoggerFactory.getLogger().info("[DailyLongTableCleanJob] Start to clean long tables.");
        cleanAndBackupLongTablesAndCheckFileSize();
    }

    /**
     * Builds the fixed cleaning plan with double-brace initialised maps and lists. The main record
     * table passes "queryTime" and "queryId" and lists two sub tables that each pass "queryId".
     * Among the single tables only the word frequency one passes a field name ("updateTime"); the
     * others pass null. Every bean passes false as its boolean argument.
     */
    private static Map<String, TableCleanBean> getTablesToClean() {
        return new HashMap<String, TableCleanBean>() {{
            put("fine_ai_query_record",
                    new AssociationMainTableBean(TableCleanTaskType.ASSOCIATION_MAIN_TABLE,
                            "fine_ai_query_record",
                            MonitorQueryRecordDAO.class,
                            MonitorQueryRecordEntity.class,
                            new ArrayList<AssociationSubTableBean>() {{
                                add(new AssociationSubTableBean(TableCleanTaskType.ASSOCIATION_SUB_TABLE,
                                        "fine_ai_word_confirm_record",
                                        MonitorConfirmableWordDAO.class,
                                        MonitorConfirmableWordEntity.class,
                                        null,
                                        false,
                                        "queryId"));
                                add(new AssociationSubTableBean(TableCleanTaskType.ASSOCIATION_SUB_TABLE,
                                        "fine_ai_feedback_record",
                                        MonitorFeedbackDAO.class,
                                        MonitorFeedbackRecordEntity.class,
                                        null,
                                        false,
                                        "queryId"));
                            }},
                            "queryTime",
                            false,
                            "queryId"));
            put("fine_ai_subject_disam",
                    new SingleTableBean(TableCleanTaskType.SINGLE_TABLE,
                            "fine_ai_subject_disam",
                            SubjectDisambiguationDAO.class,
                            SubjectDisambiguationEntity.class,
                            null,
                            false));
            put("fine_ai_subject_word",
                    new SingleTableBean(TableCleanTaskType.SINGLE_TABLE,
                            "fine_ai_subject_word",
                            SubjectWordFrequencyDAO.class,
                            SubjectWordFrequencyEntity.class,
                            "updateTime",
                            false));
            put("fine_ai_subjectuser_count",
                    new SingleTableBean(TableCleanTaskType.SINGLE_TABLE,
                            "fine_ai_subjectuser_count",
                            SubjectUserCountDAO.class,
                            SubjectUserCountEntity.class,
                            null,
                            false));
        }};
    }

    private void cleanAndBackupLongTablesAndCheckFileSize() {
        // Tables are processed one at a time in HashMap order, which is not fixed. An exception
        // from counting or dispatching one table ends the loop, so any remaining tables wait for
        // the next run.
        for (String table : this.tablesToClean.keySet()) {
            TableCleanBean tableCleanBean = this.tablesToClean.get(table);
            long rowCount = tableCleanTaskRepo.countTableRows(tableCleanBean);
            // Tables with 500000 rows or fewer are left alone; for example, 450000 rows only logs
            // and moves on.
            if (rowCount <= 500000L) {
                FineLoggerFactory.getLogger().info("[DailyLongTableCleanJob] The rows of table " + table +
                        " is under threshold, not require cleaning.");
                continue;
            }

            // keep the newest 200000 rows
            long rowsToDelete = rowCount - 200000L;
            // Example: 750000 rows gives rowsToDelete 550000. Just past the threshold, 500001 rows
            // gives 300001, so any table that is dispatched is asked to drop at least 300001 rows.
            tableCleanTaskDispatcher.dispatch(tableCleanBean, rowsToDelete);
        }
    }
}
