/*
 * Scheduled job that caps the row count of a fixed set of finedb tables. On each run it counts
 * every row of each registered table, and for any table above 500,000 rows it asks a
 * CleanTableDispatcher to remove the excess. The dispatcher receives the same
 * name-to-TableCleanBean map, so it resolves each table's description by the name passed to it. A
 * config switch can turn the whole run into a no-op.
 */
package com.solberix.plugin.conversation.schedule;

import com.solberix.plugin.conversation.clean.CleanTableDispatcher;
import com.solberix.plugin.conversation.clean.entity.MainTableBean;
import com.solberix.plugin.conversation.clean.entity.OrderedTableBean;
import com.solberix.plugin.conversation.clean.entity.SubTableBean;
import com.solberix.plugin.conversation.clean.entity.TableCleanBean;
import com.solberix.plugin.conversation.clean.entity.UnorderedTableBean;
import com.solberix.plugin.conversation.config.TableCleanJobConfig;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.dao.SubjectWordFrequencyDAO;
import com.solberix.plugin.conversation.dao.monitor.MonitorConfirmableWordDAO;
import com.solberix.plugin.conversation.dao.monitor.MonitorQueryRecordDAO;
import com.solberix.plugin.conversation.dao.statistics.SubjectDisambiguationDAO;
import com.solberix.plugin.conversation.dao.statistics.SubjectUserCountDAO;
import com.solberix.plugin.conversation.entity.SubjectWordFrequencyEntity;
import com.solberix.plugin.conversation.entity.monitor.MonitorConfirmableWordEntity;
import com.solberix.plugin.conversation.entity.monitor.MonitorQueryRecordEntity;
import com.solberix.plugin.conversation.entity.statistics.SubjectDisambiguationEntity;
import com.solberix.plugin.conversation.entity.statistics.SubjectUserCountEntity;
import com.fr.cluster.core.ClusterNode;
import com.fr.log.FineLoggerFactory;
import com.fr.scheduler.job.FineScheduleJob;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.third.v2.org.quartz.JobExecutionContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DailyLongTableCleanJob extends FineScheduleJob {
    /**
     * Keyed by table name; each value carries the table's DAO class, entity class and type. The
     * loop below and the dispatcher share this one map.
     */
    private final Map<String, TableCleanBean> tablesToClean;
    private final CleanTableDispatcher cleanTableDispatcher;

    public DailyLongTableCleanJob() {
        tablesToClean = getTablesToClean();
        // The map must be built before the dispatcher, since the dispatcher is constructed with
        // it.
        cleanTableDispatcher = new CleanTableDispatcher(tablesToClean);
    }

    /**
     * Double-brace initialisation makes anonymous HashMap and ArrayList subclasses. Keys repeat
     * the table names passed inside each bean.
     */
    private static Map<String, TableCleanBean> getTablesToClean() {
        return new HashMap<String, TableCleanBean>() {{
            // MonitorQueryRecordEntity -> MonitorConfirmableWordEntity
            put("fine_ai_query_record", new MainTableBean(TableCleanBean.TableType.MAIN_TABLE,
                    "fine_ai_query_record",
                    MonitorQueryRecordDAO.class,
                    MonitorQueryRecordEntity.class,
                    new ArrayList<SubTableBean>() {{
                        // fine_ai_word_confirm_record is listed only as a sub table of the
                        // query-record main table, not as a key of its own, so it is never counted
                        // on its own.
                        add(new SubTableBean(TableCleanBean.TableType.SUB_TABLE, "fine_ai_word_confirm_record", MonitorConfirmableWordDAO.class, MonitorConfirmableWordEntity.class));
                    }},
                    "queryTime"));
            put("fine_ai_subject_disam", new UnorderedTableBean(TableCleanBean.TableType.UNORDERED_TABLE,
                    "fine_ai_subject_disam",
                    SubjectDisambiguationDAO.class,
                    SubjectDisambiguationEntity.class));
            put("fine_ai_subject_word", new OrderedTableBean(TableCleanBean.TableType.ORDER_TABLE,
                    "fine_ai_subject_word",
                    SubjectWordFrequencyDAO.class,
                    SubjectWordFrequencyEntity.class, "updateTime"));
            put("fine_ai_subjectuser_count", new UnorderedTableBean(TableCleanBean.TableType.UNORDERED_TABLE,
                    "fine_ai_subjectuser_count",
                    SubjectUserCountDAO.class,
                    SubjectUserCountEntity.class));
        }};
    }

    public void cleanAndBackupLongTablesAndCheckFileSize() {
        // HashMap gives no fixed key order, so the order tables are checked in can differ from run
        // to run.
        for (String table : tablesToClean.keySet()) {
            try {
                // An empty condition, so count covers every row of the table.
                QueryCondition queryCondition = new QueryConditionImpl();
                long rowCount = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context ->
                        ((BaseDAO) context.getDAO(tablesToClean.get(table).getDaoClass())).count(queryCondition));
                // A table with exactly 500,000 rows is also left alone.
                if (rowCount <=  500_000) {
                    FineLoggerFactory.getLogger().info("[DailyLongTableCleanJob] Table " + table + " has less than 50w rows, not require cleaning.");
                    continue;
                }
                // Only the rows above the cap are deleted: 620,000 rows gives 120,000.
                long rowsToDelete = rowCount - 500_000;

                cleanTableDispatcher.cleanTableTaskDispatch(table, rowsToDelete);
            } catch (Exception e) {
                // Only the exception message is logged, and the loop goes on with the next table,
                // so one failing table doesn't stop the others.
                FineLoggerFactory.getLogger().error("[DailyLongTableCleanJob] Error while cheaking " + table + " size: " + e.getMessage());
            }
        }
    }

    @Override
    public void run(JobExecutionContext jobExecutionContext, ClusterNode clusterNode) throws Exception {
        // When the job is disabled in TableCleanJobConfig the run returns at once and nothing is
        // counted or logged.
        if (!TableCleanJobConfig.getInstance().isJobEnabled()) {
            return;
        }
        FineLoggerFactory.getLogger().info("[DailyLongTableCleanJob] Start to clean long tables in finedb.");
        cleanAndBackupLongTablesAndCheckFileSize();
        FineLoggerFactory.getLogger().info("[DailyLongTableCleanJob] Cleaning long tables job ends.");
    }
}
