/*
 * Registers the dashboard conversation plans with the shared TaskPlanner when the module launches.
 * launch builds five ordered lists of task classes and files each one under a ChatRequestType:
 * dashboard search, dashboard report, widget transcription, query and analysis break. Only task
 * classes are registered, not instances, and each list's order is the order handed to the planner.
 * shutdown removes nothing.
 */
package com.solberix.plugin.chat.dashboard;

import com.solberix.plugin.ai.base.dto.reponse.ChatRequestType;
import com.solberix.plugin.ai.base.launch.AIModuleLauncher;
import com.solberix.plugin.ai.base.task.Task;
import com.solberix.plugin.ai.base.task.TaskPlanner;
import com.solberix.plugin.chat.dashboard.task.impl.asset.AssetMatchTask;
import com.solberix.plugin.chat.dashboard.task.impl.asset.AssetRenderTask;
import com.solberix.plugin.chat.dashboard.task.impl.asset.AssetRerankTask;
import com.solberix.plugin.chat.dashboard.task.impl.asset.AssetSearchTask;
import com.solberix.plugin.chat.dashboard.task.impl.report.DataRetrievalTask;
import com.solberix.plugin.chat.dashboard.task.impl.report.ReportOutlineGenerationTask;
import com.solberix.plugin.chat.dashboard.task.impl.report.ReportOutputTask;
import com.solberix.plugin.chat.dashboard.task.impl.report.UserRequirementAnalysisTask;
import com.solberix.plugin.chat.dashboard.task.impl.widget.WidgetTranscribedConfirmTask;
import com.solberix.plugin.chat.dashboard.task.impl.widget.WidgetTranscribedMetaInfoTask;
import com.solberix.plugin.chat.dashboard.task.impl.widget.WidgetTranscribedResultTask;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.task.analysis.AnalysisBreakClarificationTask;
import com.solberix.plugin.conversation.task.analysis.AnalysisBreakConfirmationTask;
import com.solberix.plugin.conversation.task.query.IntentClarificationTask;
import com.solberix.plugin.conversation.task.query.IntentConfirmationAndDispatchTask;

import java.util.Arrays;
import java.util.List;

@AutoBind
public class ChatDashboardLauncher implements AIModuleLauncher {

    /**
     * The planner is resolved from ConversationContext when the launcher is constructed, so it
     * must be available before this class is instantiated.
     */
    private final TaskPlanner taskPlanner = ConversationContext.getBean(TaskPlanner.class);

    @Override
    public void launch() {
        addDashboardChatPlans();
    }

    private void addDashboardChatPlans() {
        // Four asset steps run in search, match, rerank, render order. Arrays.asList returns a
        // fixed-size list, so adding to it later throws UnsupportedOperationException.
        List<Class<? extends Task>> dashboardSearchList = Arrays.asList(
                AssetSearchTask.class,
                AssetMatchTask.class,
                AssetRerankTask.class,
                AssetRenderTask.class
        );
        // 添加计划任务列表
        taskPlanner.addPlan(ChatRequestType.DASHBOARD_SEARCH, dashboardSearchList);

        // The report plan has four steps, and they are listed in the same order as the analysis,
        // retrieval, outline and output comments.
        List<Class<? extends Task>> dashboardReportList = Arrays.asList(
                // 需求分析
                UserRequirementAnalysisTask.class,
                // 数据检索
                DataRetrievalTask.class,
                // 报告大纲生成
                ReportOutlineGenerationTask.class,
                // 结果输出
                ReportOutputTask.class
        );
        // 添加计划任务列表
        taskPlanner.addPlan(ChatRequestType.DASHBOARD_REPORT, dashboardReportList);

        // The transcription plan has three steps, a confirmation, a meta-info step and a result
        // step, given in that order.
        List<Class<? extends Task>> widgetTranscribedList = Arrays.asList(
                // 二次确认
                WidgetTranscribedConfirmTask.class,
                // 二次转译任务
                WidgetTranscribedMetaInfoTask.class,
                // 二次转译结果输出任务
                WidgetTranscribedResultTask.class
        );

        // 添加计划任务列表
        taskPlanner.addPlan(ChatRequestType.WIDGET_TRANSCRIBED, widgetTranscribedList);

        // 查询的计划任务
        List<Class<? extends Task>> queryList = Arrays.asList(
                IntentClarificationTask.class,
                IntentConfirmationAndDispatchTask.class
        );
        // The query and analysis-break plans reuse task classes from the conversation package and
        // not dashboard-specific ones.
        taskPlanner.addPlan(ChatRequestType.QUERY, queryList);

        // 分析中断的计划任务列表
        List<Class<? extends Task>> analysisBreakList = Arrays.asList(
                // 分析中断的提问任务
                AnalysisBreakClarificationTask.class,
                // 分析中断的确认任务
                AnalysisBreakConfirmationTask.class
        );
        // 添加计划任务列表
        taskPlanner.addPlan(ChatRequestType.ANALYSIS_BREAK, analysisBreakList);
    }

    /**
     * The method is empty, so no plans are removed from the planner on shutdown.
     */
    @Override
    public void shutdown() {
    }
}
