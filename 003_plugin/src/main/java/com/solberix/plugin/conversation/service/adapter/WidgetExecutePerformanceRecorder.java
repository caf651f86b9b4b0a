/*
 * Runs a dashboard widget's preview query once under a performance session and keeps both the
 * result and the SQL that run generated. The first call to either getter triggers
 * executeWithRecord. It fills the session with widget and user metadata, starts a root perform
 * thread, calls WidgetExecutorServiceAdapter, then reads the recorded stages to extract SQL
 * fragments. Its finally block tears down the session and perform thread even when the query
 * fails.
 */
package com.solberix.plugin.conversation.service.adapter;

import com.solberix.adapt.metric.PolarsMetricAsyncHandler;
import com.solberix.api.perform.PerformSessionContext;
import com.solberix.api.perform.PerformThreadSession;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIResult;
import com.solberix.common.impl.helper.perform.PerformBeanHelper;
import com.solberix.dashboard.api.bean.widget.AbstractWidgetBean;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.impl.widget.parameter.Parameters;
import com.solberix.dashboard.utils.WidgetSourceBeanUtils;
import com.solberix.perform.PerformConstants;
import com.solberix.performance.perform.pojo.DefaultStage;
import com.solberix.performance.perform.thread.PerformStageCostMap;
import com.solberix.performance.perform.thread.PerformThread;
import com.solberix.performance.perform.thread.PerformThreadHelper;
import com.solberix.plugin.chat.dashboard.render.DashboardBIInfoHelper;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.utils.RandomUtils;
import com.fr.log.FineLoggerFactory;

import java.util.List;
import java.util.stream.Collectors;

/**
 * 组件 SQL 执行性能记录器
 */
public class WidgetExecutePerformanceRecorder {

    private final WidgetBean widgetBean;
    private final UserAuthority userAuthority;
    private final Parameters parameters;

    /**
     * Both fields stay null until executeWithRecord runs, and the same run fills both.
     */
    private BIResult biResult;
    private List<String> sqlList;

    public WidgetExecutePerformanceRecorder(WidgetBean widgetBean, UserAuthority userAuthority, Parameters parameters) {
        this.widgetBean = widgetBean;
        this.userAuthority = userAuthority;
        this.parameters = parameters;
    }

    /**
     * If the preview returns null, every call runs the query again, because null doubles as the
     * not-yet-run marker.
     */
    public BIResult getBIResult() throws Exception {
        if (biResult == null) {
            executeWithRecord();
        }
        return biResult;
    }

    public List<String> getExecuteSQLs() throws Exception {
        if (sqlList == null) {
            executeWithRecord();
        }
        return sqlList;
    }

    private void executeWithRecord() throws Exception {
        PerformSessionContext instance = PerformSessionContext.getInstance();
        try {
            String reportNameId = widgetBean.getReportId();
            // Widget id and subject id come only from AbstractWidgetBean query info. For other
            // WidgetBean types they stay null and are injected as empty strings below.
            String widgetId = widgetBean instanceof AbstractWidgetBean ? ((AbstractWidgetBean) widgetBean).getQueryInfo().getWidgetId() : null;
            String subjectId = widgetBean instanceof AbstractWidgetBean ? ((AbstractWidgetBean) widgetBean).getQueryInfo().getSubjectId() : null;
            String widgetName = DashboardBIInfoHelper.getNameFromWidgetBean(widgetBean);
            List<String> tableNames = WidgetSourceBeanUtils.getTableNames(widgetBean.getTableSource());
            int type = PerformBeanHelper.convertComponentType(widgetBean.getType());
            String userName = userAuthority.getUserName();
            String userId = userAuthority.getUserId();

            // The session is initialised and filled before the query runs so the recorded stages
            // carry this metadata. Each run gets a fresh random query id.
            instance.init()
                    .update()
                    .inject(PerformConstants.DefaultKey.USER, userName)
                    .inject(PerformConstants.DefaultKey.USER_ID, userId)
                    .inject(PerformConstants.DefaultKey.COMPONENT_TYPE, type)
                    .inject(PerformConstants.DefaultKey.CATEGORY_ID, reportNameId == null ? "" : reportNameId)
                    .inject(PerformConstants.DefaultKey.SUB_CATEGORY_ID, widgetId == null ? "" : widgetId)
                    .inject(PerformConstants.DefaultKey.SUB_CATEGORY, widgetName == null ? "" : widgetName)
                    .inject(PerformConstants.DefaultKey.TABLE_NAMES, tableNames.toString())
                    .inject(PerformConstants.DefaultKey.QUERY_ID, RandomUtils.getUUID())
                    .inject(PerformConstants.DefaultKey.ANALYSIS_THEME_ID, subjectId == null ? "" : subjectId)
                    .inject(PerformConstants.DefaultKey.WIDGET_ID, widgetId == null ? "" : widgetId);

            // Started before the query so its stages are recorded under this root thread, and
            // marked ended right after so the stage costs cover only the query.
            PerformThread.initRootPerformThread();
            biResult = ConversationContext.getBean(WidgetExecutorServiceAdapter.class).getPreviewResult(widgetBean, userAuthority, parameters);
            PerformThread performThread = PerformThread.getPerformThread();
            performThread.markEnd();
            performThread = PerformThreadHelper.cloneAndRefreshStageTime(performThread);

            PerformStageCostMap costMap = PerformThreadHelper.generateThreadCostMap(performThread);
            List<DefaultStage> defaultStages = PerformThreadHelper.getAllStages(performThread, costMap);

            // Keeps only SQL_GENERATOR stages. For example, fragments "SELECT a" (engine 2),
            // "SELECT b" (engine 6) and "" (engine 2) give the list ["SELECT a"].
            this.sqlList = defaultStages.stream()
                    .filter(stage -> "SQL_GENERATOR".equals(stage.getStageName()))
                    .map(stage -> {
                        Integer engineType = stage.getEngineType();
                        if (engineType != null && engineType == 6) {
                            // 引擎类型 6 不输出具体 SQL
                            return null;
                        }
                        return stage.getFragmentContent();
                    })
                    .filter(s -> s != null && !s.isEmpty())
                    .collect(Collectors.toList());
        } finally {
            // Runs on success and failure alike: releases the session if one exists, then clears
            // the session context and the current perform thread.
            PerformThreadSession session = instance.get();
            if (session != null) {
                session.release();
            }
            instance.remove();
            PerformThread.remove();
        }
    }

    /**
     * Expects the fragment's first line, up to the first CRLF, to hold three parts joined by "&&",
     * the last one a long. For example, "q&&m&&42" then CRLF then "SELECT 1" calls queryMetric
     * with q, m and 42. It returns the whole fragment, a CRLF, then the metric text.
     */
    private String getPolarsMetric(String fragmentContent) {
        try {
            String metricMsg = fragmentContent.substring(0, fragmentContent.indexOf("\r\n"));
            String[] split = metricMsg.split("&&");
            return fragmentContent + "\r\n" + PolarsMetricAsyncHandler.queryMetric(split[0], split[1], Long.parseLong(split[2]));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().warn(e, "getPolarsMetric  {} error", fragmentContent);
            return "";
        }
    }
}
