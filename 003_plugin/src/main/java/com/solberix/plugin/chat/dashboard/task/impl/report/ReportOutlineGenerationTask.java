/*
 * Runs the first step of a two-step dashboard report flow. It collects the widgets that matter for
 * the report, turns the dashboard metadata and any filter conditions found in the user's prompt
 * into a DashboardTranscript, and streams a report outline over the task's SSE emitter. The
 * transcript is stored under "dashboardTranscript" for the output step. needConfirm returns true,
 * and confirm must supply a "reportOutline" value, which ReportOutputTask later reads. Widgets
 * come from the "widgetBeans" context value or, failing that, from the stored report named by
 * "reportMeta".
 */
package com.solberix.plugin.chat.dashboard.task.impl.report;

import com.solberix.common.api.bo.CommonConfBOManager;
import com.solberix.common.api.bo.dashboard.ReportBO;
import com.solberix.common.api.bo.dashboard.WidgetBO;
import com.solberix.common.api.vo.dashboard.report.ReportConfigBundleVO;
import com.solberix.common.api.vo.dashboard.widget.WidgetConfigBundleVO;
import com.solberix.common.impl.cell.dashboard.helper.ReportConfigConvert;
import com.solberix.common.impl.cell.dashboard.helper.WidgetConfigConvert;
import com.solberix.dashboard.api.bean.report.ReportBean;
import com.solberix.dashboard.api.bean.report.widget.ReportDataWidgetBean;
import com.solberix.dashboard.api.bean.report.widget.ReportInnerWidgetBean;
import com.solberix.dashboard.api.bean.report.widget.ReportWidgetBean;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.control.tree.TreeLabelWidgetBean;
import com.solberix.dashboard.api.bean.widget.visitor.AbstractWidgetBeanVisitor;
import com.solberix.plugin.ai.base.task.TaskContext;
import com.solberix.plugin.ai.base.task.impl.AbstractTask;
import com.solberix.plugin.chat.dashboard.api.searching.query.QueryCondition;
import com.solberix.plugin.chat.dashboard.bean.ReportUserInputBean;
import com.solberix.plugin.chat.dashboard.bean.task.report.WidgetBeanCollection;
import com.solberix.plugin.chat.dashboard.bi.helper.ControlWidgetHasSelectedValueChecker;
import com.solberix.plugin.chat.dashboard.bi.helper.IsControlWidgetChecker;
import com.solberix.plugin.chat.dashboard.connector.ChatDashboardConnector;
import com.solberix.plugin.chat.dashboard.connector.ChatDashboardStreamConnector;
import com.solberix.plugin.chat.dashboard.connector.transcript.DashboardTranscript;
import com.solberix.plugin.chat.dashboard.meta.SubjectResourceMetaInfo;
import com.solberix.plugin.chat.dashboard.transformer.TranscriptTransformer;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.copilot.CopilotConfig;
import com.fr.stable.StringUtils;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ReportOutlineGenerationTask extends AbstractTask {

    @Override
    public String getType() {
        return "ReportOutlineGeneration";
    }

    @Override
    public void realExecute(TaskContext context) throws Exception {
        // The thinking message is sent before any validation, so it appears even when the task
        // then fails for missing context.
        thinking(context, getLocalTextByDefault("Fine-Plugin-ChatBI_ReportOutlineGeneration_Thinking"));
        Optional<SubjectResourceMetaInfo> dashboardMetaOptional = context.getContextValue("dashboardMeta");
        if(!dashboardMetaOptional.isPresent()) {
            throw new RuntimeException("dashboardMeta is not present");
        }

        SubjectResourceMetaInfo subjectResourceMetaInfo = dashboardMetaOptional.get();

        ChatDashboardStreamConnector dashboardStreamConnector = ConversationContext.getBean(ChatDashboardStreamConnector.class);
        ChatDashboardConnector chatDashboardConnector = ConversationContext.getBean(ChatDashboardConnector.class);
        // Both dashboardMeta and reportInput are required; if either is missing, the task aborts
        // with a RuntimeException.
        ReportUserInputBean reportInput = (ReportUserInputBean)context.getContextValue("reportInput").orElseThrow(() -> new RuntimeException("reportInput is not present"));
        WidgetBeanCollection calculatingWidgetBeans = getCalculatingWidgetBeans(context);
        List<QueryCondition> queryConditions = new ArrayList<>();
        // Prompt parsing runs only when the user typed a prompt and the dashboard has filters to
        // match against; otherwise the transcript is built with no query conditions.
        if (StringUtils.isNotEmpty(reportInput.getUserPrompt()) && CollectionUtils.isNotEmpty(subjectResourceMetaInfo.getFilterInfos())) {
            queryConditions = chatDashboardConnector.parsePromptConditions(reportInput, subjectResourceMetaInfo.getFilterInfos(),
                    CopilotConfig.getInstance().getCopilotLLMConfigBean());
        }

        DashboardTranscript dashboardTranscript = ConversationContext.getBean(TranscriptTransformer.class)
                .transformReport(subjectResourceMetaInfo, queryConditions, calculatingWidgetBeans, context.getUserAuthority());

        // Stored here because ReportOutputTask reads this key and fails if it is absent.
        context.putContextValue("dashboardTranscript", dashboardTranscript);

        Optional<ReportUserInputBean> reportInputOptional = context.getContextValue("reportInput");

        if(reportInputOptional.isPresent()) {
            ReportUserInputBean reportUserInputBean = reportInputOptional.get();
            // Response lines and errors go to the shared handlers, tagged with this query's id.
            dashboardStreamConnector.generateReportOutline(dashboardTranscript,
                    context.getSseEmitter(),
                    CopilotConfig.getInstance().getCopilotLLMConfigBean(),
                    reportUserInputBean,
                    line -> processResponse(line, context.getQueryId()),
                    exception -> processError(exception, context.getQueryId()));
        }else {
            throw new RuntimeException("reportInput is not present");
        }
    }

    /**
     * Splits widgets into those the report computes data for and those whose only role is a
     * selected filter value, and returns both lists together. When there is neither "widgetBeans"
     * nor a resolvable "reportMeta" report, both lists come back empty.
     */
    @NotNull
    private static WidgetBeanCollection getCalculatingWidgetBeans(TaskContext context) {
        List<WidgetBean> calculatingWidgetBeans = new ArrayList<>();
        List<WidgetBean> selectedValueWidgetBeans = new ArrayList<>();

        Optional<List<WidgetBean>> widgetBeansOptional = context.getContextValue("widgetBeans");
        List<WidgetBean> widgetBeans = widgetBeansOptional.orElse(new ArrayList<>());
        // When the context supplies no widgets, the widget set is loaded from the stored report
        // configuration instead.
        if (!widgetBeansOptional.isPresent()) {
            Optional<SubjectResourceMetaInfo> reportMeta = context.getContextValue("reportMeta");

            if(reportMeta.isPresent()) {
                SubjectResourceMetaInfo resourceMetaInfo = reportMeta.get();

                Optional<ReportBO> optionalReportBO = CommonConfBOManager.getBundle().reports().reportFromId(resourceMetaInfo.getId());
                if(optionalReportBO.isPresent()) {
                    ReportBO reportBO = optionalReportBO.get();
                    ReportConfigBundleVO vo = ReportConfigConvert.toVO(reportBO.getConfig());
                    ReportBean reportBean = vo.getConfig();
                    // real widgetId -> report widgetId
                    Map<String, String> realWidgetIdToReportWidgetId = getRealWidgetIdToReportWidgetId(reportBean);

                    Set<String> reportBOWidgets = reportBO.getWidgets();
                    // Chart widgets come from the report's widget id set and filter widgets from
                    // its embedded inner widgets; both are appended to the same lists.
                    addChartWidgetBeans(reportBOWidgets, calculatingWidgetBeans, realWidgetIdToReportWidgetId);
                    addFilterWidgetBeans(reportBean, calculatingWidgetBeans, selectedValueWidgetBeans);
                }
            }
        }else {
            for (WidgetBean widgetBean : widgetBeans) {
                // A tree label with a non-empty value goes to the calculating list. Any other
                // control with a selection goes to the selected list, and controls without a
                // selection are dropped. Non-control widgets are always calculated. For example, a
                // tree label holding ["East"] is calculated even though it also has a selected
                // value.
                Boolean isControl = widgetBean.accept(new IsControlWidgetChecker());
                if(isControl) {
                    Boolean hasSelectedValue = widgetBean.accept(new ControlWidgetHasSelectedValueChecker());
                    Boolean isTreeLabelAndHasSelected = widgetBean.accept(getTreeLabelAndHasSelectedValuesNullableChecker());
                    if (hasSelectedValue && !isTreeLabelAndHasSelected) {
                        selectedValueWidgetBeans.add(widgetBean);
                    }else if (isTreeLabelAndHasSelected){
                        calculatingWidgetBeans.add(widgetBean);
                    }
                }else {
                    // 折线图等没有选中值概念的组件
                    calculatingWidgetBeans.add(widgetBean);
                }
            }
        }

        return new WidgetBeanCollection(calculatingWidgetBeans, selectedValueWidgetBeans);
    }

    /**
     * Maps each data widget's real widget id to its key in the report's widget map; other report
     * widget kinds are ignored. For example, report entry "r1" wrapping real widget "w9" yields w9
     * -> r1. If two entries wrap the same real widget, the one visited last wins.
     */
    @NotNull
    private static Map<String, String> getRealWidgetIdToReportWidgetId(ReportBean config) {
        Map<String, String> realWidgetIdToReportWidgetId = new HashMap<>();
        for (Map.Entry<String, ReportWidgetBean> reportIdToWidgetBean : config.getReportWidgets().entrySet()) {
            ReportWidgetBean value = reportIdToWidgetBean.getValue();
            if(value instanceof ReportDataWidgetBean) {
                realWidgetIdToReportWidgetId.put(((ReportDataWidgetBean) value).getRealWidgetId(), reportIdToWidgetBean.getKey());
            }
        }
        return realWidgetIdToReportWidgetId;
    }

    /**
     * Examines only the inner widgets embedded in the report. The tree-label test comes first, so
     * a tree label with values is calculated rather than treated as a selected filter. Other
     * widgets with a selected value are collected as filters and the rest are skipped. Unlike the
     * context path, this path makes no control check.
     */
    private static void addFilterWidgetBeans(ReportBean reportBean, List<WidgetBean> calculatingWidgetBeans, List<WidgetBean> selectedValueWidgetBeans) {
        for (ReportWidgetBean reportWidgetBean : reportBean.getReportWidgets().values()) {
            if(reportWidgetBean instanceof ReportInnerWidgetBean) {
                WidgetBean widgetBean = ((ReportInnerWidgetBean) reportWidgetBean).getWidgetBean();

                Boolean isTreeLabelAndHasSelectedValues = widgetBean.accept(getTreeLabelAndHasSelectedValuesNullableChecker());
                Boolean hasSelectedValue = widgetBean.accept(new ControlWidgetHasSelectedValueChecker());

                if (isTreeLabelAndHasSelectedValues) {
                    calculatingWidgetBeans.add(widgetBean);
                }else if (hasSelectedValue) {
                    selectedValueWidgetBeans.add(widgetBean);
                }
            }
        }
    }

    @NotNull
    private static AbstractWidgetBeanVisitor<Boolean> getTreeLabelAndHasSelectedValuesNullableChecker() {
        return new TreeLabelAndHasSelectedValuesChecker();
    }

    /**
     * Loads the report's widgets by id and converts each stored config to a WidgetBean; ids with
     * no stored widget are skipped. A widget referenced by a report data widget has its wid
     * replaced with the report-level id, so later steps address it as the report does. Unmapped
     * widgets keep their own id.
     */
    private static void addChartWidgetBeans(Set<String> reportBOWidgets, List<WidgetBean> widgetBeans, Map<String, String> realWidgetIdToReportWidgetId) {
        for (Map.Entry<String, Optional<WidgetBO>> widgetBOEntry : CommonConfBOManager.getBundle().widgets().widgetFromId(reportBOWidgets).entrySet()) {
            Optional<WidgetBO> widgetBOOptional = widgetBOEntry.getValue();
            if(widgetBOOptional.isPresent()) {
                WidgetBO widgetBO = widgetBOOptional.get();
                WidgetConfigBundleVO widgetConfigBundleVO = WidgetConfigConvert.toVO(widgetBO.getConfig());
                WidgetBean widgetBean = widgetConfigBundleVO.getConfig();

                String reportWidgetId = realWidgetIdToReportWidgetId.get(widgetBean.getWid());
                if(reportWidgetId != null) {
                    widgetBean.setWid(reportWidgetId);
                }

                widgetBeans.add(widgetBean);
            }
        }
    }

    @Override
    public boolean needConfirm(TaskContext context) {
        return true;
    }

    /**
     * Rejects a confirmation that has no "reportOutline" entry; the value is stored as given, and
     * ReportOutputTask later reads it as a String.
     */
    @Override
    public void confirm(TaskContext context, Map<String, Object> confirmParams) {
        if(confirmParams.containsKey("reportOutline")) {
            context.putContextValue("reportOutline", confirmParams.get("reportOutline"));
        }else {
            throw new IllegalArgumentException("Missing required parameter: reportOutline");
        }
    }

    /**
     * Returns true only for a TreeLabelWidgetBean whose value is a non-empty collection; for other
     * widget types the answer comes from the base visitor, constructed here with false.
     */
    private static class TreeLabelAndHasSelectedValuesChecker extends AbstractWidgetBeanVisitor<Boolean> {
        public TreeLabelAndHasSelectedValuesChecker() {
            super(false);
        }

        @Override
        public Boolean visit(TreeLabelWidgetBean listLabelWidgetBean) {
            return listLabelWidgetBean.getValue() != null && CollectionUtils.isNotEmpty(listLabelWidgetBean.getValue());
        }
    }
}
