/*
 * Drives the AI dashboard flow over one assistant session: openSessionBySubjectId registers the
 * session, getGeneralThinking streams a plan on a thread pool, generalDashboard turns the plan
 * held in the chat memory into a saved report, and acceptGeneralResult or revokeGeneralResult then
 * settles the generated cards. Calls must come in that order, because generalDashboard needs the
 * tables stored by getGeneralThinking and revoke needs the ids stored by generalDashboard. Each
 * step after opening looks the session up by id in the shared session manager; the dashboard,
 * accept and revoke steps end by committing a metric, while generalPreCheck works without any
 * session.
 */
package com.solberix.plugin.assistant.general.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.dashboard.api.bean.report.ReportBean;
import com.solberix.dashboard.api.bean.report.widget.ReportInnerWidgetBean;
import com.solberix.dashboard.api.bean.report.widget.ReportWidgetBean;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.WidgetSourceBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.api.service.FineDashBoardService;
import com.solberix.plugin.assistant.general.bean.AnalysisTableInfoBean;
import com.solberix.plugin.assistant.general.bean.DashboardInfoBean;
import com.solberix.plugin.assistant.general.constant.UserMessageConstant;
import com.solberix.plugin.assistant.general.dto.GeneralDashboardDTO;
import com.solberix.plugin.assistant.general.dto.GeneralThinkingDTO;
import com.solberix.plugin.assistant.general.exception.OpenAIConfigException;
import com.solberix.plugin.assistant.general.exception.OpenAIOtherException;
import com.solberix.plugin.assistant.general.exception.TableNotSaveException;
import com.solberix.plugin.assistant.general.exception.UnRelatedUserInputException;
import com.solberix.plugin.assistant.general.llm.LLM;
import com.solberix.plugin.assistant.general.llm.assistant.WidgetGeneralAssistant;
import com.solberix.plugin.assistant.general.session.FineAssistantSession;
import com.solberix.plugin.assistant.general.session.builder.FineAssistantSubjectSessionBuilder;
import com.solberix.plugin.assistant.general.style.DashboardStyleConstructor;
import com.solberix.plugin.assistant.general.style.WidgetBox;
import com.solberix.plugin.assistant.general.util.AIAnalysisTemplateUtil;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.SessionDTO;
import com.solberix.plugin.conversation.exception.session.AISessionNotExistException;
import com.solberix.plugin.conversation.service.AIGeneralService;
import com.solberix.plugin.conversation.service.AIGeneralMetricService;
import com.solberix.plugin.conversation.service.ConversationSubjectService;
import com.solberix.plugin.conversation.service.LLMConfService;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.manager.ConversationChatSessionManager;
import com.solberix.plugin.conversation.session.manager.SessionManagerFactory;
import com.solberix.plugin.conversation.thread.ConversationThreadPool;
import com.solberix.plugin.conversation.thread.ConversationThreadPoolManager;
import com.solberix.plugin.conversation.widget.generate.construct.DetailTableWidgetBeanConstructor;
import com.solberix.service.StableManager;
import com.solberix.dashboard.impl.helper.ReportBeanUtils;
import com.solberix.utils.CollectionUtils;
import com.solberix.burger.api.bean.configuration.table.field.BusinessFieldBean;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import dev.langchain4j.service.AiServices;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * The AI analyst of the subject editor: it opens an assistant session on a subject, streams an
 * analysis plan for the chosen tables, then builds a dashboard from that plan, whose cards the user
 * accepts or revokes. The session keeps the analysed tables, the user's request, the model's chat
 * memory and the generated cards; every step is recorded as a metric.
 */
@AutoBind
public class FineAIGeneralService implements AIGeneralService {

    /**
     * Collaborators are looked up once, when the service is built, and shared by every call.
     */
    private final ConversationSubjectService subjectService = ConversationContext.getBean(ConversationSubjectService.class);
    private final LLMConfService llmConfService = ConversationContext.getBean(LLMConfService.class);
    private final AIGeneralMetricService metricService = ConversationContext.getBean(AIGeneralMetricService.class);
    private final DashboardStyleConstructor styleConstructor = ConversationContext.getBean(DashboardStyleConstructor.class);
    /**
     * Shared store of open sessions: openSessionBySubjectId puts into it and getSession reads from
     * it by id.
     */
    private final ConversationChatSessionManager sessionManager = SessionManagerFactory.getSessionManager(ConversationChatSessionManager.class);
    /**
     * The thinking answer is streamed on this pool, off the request thread.
     */
    private final ConversationThreadPool threadPool = ConversationThreadPoolManager.AI_GENERAL_STREAM.getConversationTreadPool();

    @Override
    public SessionDTO openSessionBySubjectId(String subjectId, String subjectEditSessionId, UserAuthority userAuthority) {
        // The session covers exactly one subject, wrapped as a one-element list.
        ConversationChatSession session = new FineAssistantSubjectSessionBuilder(Collections.singletonList(subjectId),
                userAuthority, subjectEditSessionId).buildSession();
        // Registered before returning, so the id in the returned DTO works for the following
        // calls.
        sessionManager.putSession(session);
        return SessionDTO.fromSubjectSession(session);
    }

    @Override
    public void getGeneralThinking(SseEmitter emitter, UserAuthority userAuthority, GeneralThinkingDTO generalThinkingDTO,
                                   String chatSessionId, String subjectEditSessionId) throws Exception {
        // Config is checked first, so a missing config leaves the session untouched and reports
        // the error through the emitter instead of throwing.
        if (!llmConfService.isLLMConfExist()) {
            FineLoggerFactory.getLogger().error("[AIGeneral] obtain ai's config failed for dashboard thinking.");
            emitter.completeWithError(new OpenAIConfigException("AI配置异常"));
            return;
        }
        FineAssistantSession session = getSession(chatSessionId);
        // Throws TableNotSaveException when no tables are named, before any session state changes.
        List<AnalysisTableInfoBean> tableInfos = loadTableInfos(generalThinkingDTO.getSubjectId(),
                generalThinkingDTO.getTableNames(), userAuthority);
        // Stored for generalDashboard, which refuses to run without them.
        session.setAnalysisTableInfos(tableInfos);
        session.setUserInput(generalThinkingDTO.getAnalysisRequire());
        session.setUserAction("thinking");
        // A new plan starts the model's memory afresh; the plan it answers stays in it for the
        // dashboard steps.
        session.getMessageWindowChatMemory().clear();
        String input = AIAnalysisTemplateUtil.renderAnalysisThinkingAskMag(UserMessageConstant.ANALYSIS_THINKING_MSG,
                tableInfos, generalThinkingDTO.getAnalysisRequire());
        WidgetGeneralAssistant assistant = getAssistant(session);
        // The method returns once the task is queued; tokens, completion and errors reach the
        // client later through the emitter.
        threadPool.execute(() -> assistant.getChartAnalysisThinking(input)
                .onNext(token -> {
                    try {
                        // Each token goes out as its own event with a fresh random id.
                        emitter.send(SseEmitter.event().data(token).id(UUID.randomUUID().toString()));
                    } catch (IOException e) {
                        // A failed send is rethrown unchecked, since the callback cannot throw
                        // IOException.
                        throw new RuntimeException(e);
                    }
                })
                .onComplete(response -> emitter.complete())
                .onError(e -> {
                    FineLoggerFactory.getLogger().error("[AIGeneral] llm generate thinking for dashboard error.", e);
                    // The cause is logged and also kept inside OpenAIOtherException.
                    emitter.completeWithError(new OpenAIOtherException("模型生成分析思路发生异常", e));
                })
                .start());
    }

    @Override
    public void generalDashboard(UserAuthority userAuthority, GeneralDashboardDTO generalDashboardDTO,
                                 String chatSessionId, String subjectEditSessionId) throws Exception {
        FineAssistantSession session = getSession(chatSessionId);
        // Tables come from an earlier getGeneralThinking on this session; without them nothing is
        // asked or saved.
        if (CollectionUtils.isEmpty(session.getAnalysisTableInfos())) {
            throw new TableNotSaveException();
        }
        WidgetGeneralAssistant assistant = getAssistant(session);
        // The box is sized from the request's screen width and height, and its layout goes into
        // the advice prompt.
        WidgetBox box = WidgetBox.create(session.getAnalysisTableInfos(), generalDashboardDTO.getScreenWidth(), generalDashboardDTO.getScreenHeight());
        // The advice and the dashboard's name and theme are asked on top of the plan in the memory.
        assistant.ask(AIAnalysisTemplateUtil.renderAnalysisAdviceAskMag(UserMessageConstant.ANALYSIS_ADVICE_MSG, box.getLayout()));
        DashboardInfoBean dashboardInfo = assistant.getDashboardInfoBean(UserMessageConstant.DASHBOARD_STYLE_MSG);
        // Kept on the session, and used below for a new report's name and theme.
        session.setDashboardInfoBean(dashboardInfo);
        // Each analysed table gets its detail table, laid out by the box.
        for (AnalysisTableInfoBean tableInfo : session.getAnalysisTableInfos()) {
            box.putDetailTable(buildDetailTable(tableInfo));
        }
        // Placement is settled after every detail table is in the box and before its widgets are
        // read.
        box.fit();
        // An empty report id and an id with no stored report both lead to a new report.
        ReportBean report = StringUtils.isEmpty(generalDashboardDTO.getReportId()) ? null
                : ReportBeanUtils.getReportBean(generalDashboardDTO.getReportId()).orElse(null);
        boolean existing = report != null;
        if (!existing) {
            report = new ReportBean();
            // A new report keeps the requested id when one was given, else gets a random UUID; for
            // example a missing report asked for as r1 is created as r1.
            report.setReportId(StringUtils.isEmpty(generalDashboardDTO.getReportId()) ? UUID.randomUUID().toString() : generalDashboardDTO.getReportId());
            report.setReportName(dashboardInfo.getDashboardName());
            // The theme is one of those the model chose; an unknown code gives the default theme.
            report.setTemplateStyle(styleConstructor.construct(dashboardInfo.getStyleCode()));
        }
        // Linked maps keep the box's widget order; both maps are keyed by widget id.
        Map<String, WidgetBean> widgets = new LinkedHashMap<>();
        Map<String, ReportWidgetBean> reportWidgets = new LinkedHashMap<>();
        for (WidgetBox.WidgetBeanContainer container : box.getAllWidget()) {
            WidgetBean widgetBean = container.getWidgetBean();
            ReportInnerWidgetBean reportWidget = new ReportInnerWidgetBean();
            reportWidget.setWidgetBean(widgetBean);
            reportWidget.setBounds(container.getBounds());
            // The title is null when the container hides it.
            reportWidget.setTitle(container.isShowTitle() ? widgetBean.getName() : null);
            widgets.put(widgetBean.getWid(), widgetBean);
            reportWidgets.put(widgetBean.getWid(), reportWidget);
        }
        // An existing report keeps its widgets and gains the new ones; a new widget whose id is
        // already present replaces that entry.
        if (existing) {
            report.getWidgets().putAll(widgets);
            report.getReportWidgets().putAll(reportWidgets);
        } else {
            report.setWidgets(widgets);
            report.setReportWidgets(reportWidgets);
        }
        getDashBoardService().saveReport(report, userAuthority);
        // These widget ids and this report id are what revokeGeneralResult later removes.
        session.recordGeneralItem(new ArrayList<>(widgets.keySet()), Collections.singletonList(report.getReportId()));
        session.setUserAction("dashboard");
        // Reached only after a successful save; an exception above skips the metric.
        metricService.commitGeneralDashboardMetric(chatSessionId, userAuthority.getUserName());
    }

    @Override
    public void revokeGeneralResult(String chatSessionId, UserAuthority userAuthority) {
        FineAssistantSession session = getSession(chatSessionId);
        // After an accept or revoke the record holds null lists, which the check below skips.
        FineAssistantSession.AIGeneralItemBean items = session.getAiGeneralItemCache();
        // With either list missing nothing is removed, but the record is still cleared and the
        // metric committed.
        if (items.getReportIds() != null && items.getWidgetIds() != null) {
            // The generated cards leave their dashboards, which are saved without them.
            for (String reportId : items.getReportIds()) {
                // A report that no longer exists is skipped.
                ReportBeanUtils.getReportBean(reportId).ifPresent(report -> {
                    // Removing from a key set removes the map entries; ids not on this report are
                    // ignored.
                    report.getWidgets().keySet().removeAll(items.getWidgetIds());
                    report.getReportWidgets().keySet().removeAll(items.getWidgetIds());
                    getDashBoardService().saveReport(report, userAuthority);
                });
            }
        }
        // Cleared so a second revoke, or a later accept, finds nothing to remove.
        session.recordGeneralItem(null, null);
        session.setUserAction("revoke");
        metricService.commitGeneralDashboardMetric(chatSessionId, userAuthority.getUserName());
    }

    @Override
    public void acceptGeneralResult(String chatSessionId, UserAuthority userAuthority) {
        FineAssistantSession session = getSession(chatSessionId);
        // The cards stay on the saved dashboard and can no longer be revoked.
        session.recordGeneralItem(null, null);
        // Only the session record and action change here; the report was already saved when the
        // dashboard was generated.
        session.setUserAction("accept");
        metricService.commitGeneralDashboardMetric(chatSessionId, userAuthority.getUserName());
    }

    @Override
    public void generalPreCheck(String userInput, String[] tableNames, UserAuthority userAuthority) {
        // A null table array becomes an empty list; the user input is appended as it is, so a null
        // input appears as the text null.
        String input = "数据表:" + (tableNames == null ? "" : String.join(",", tableNames)) + "\n用户补充的分析诉求:" + userInput;
        // Built without memory or session, so the check leaves nothing in any conversation.
        WidgetGeneralAssistant assistant = AiServices.builder(WidgetGeneralAssistant.class)
                .chatLanguageModel(LLM.getLLM())
                .build();
        // A refusal from the model rejects the request with UnRelatedUserInputException.
        if (assistant.isRefuseUserAppeal(input)) {
            throw new UnRelatedUserInputException();
        }
    }

    private FineAssistantSession getSession(String chatSessionId) {
        // An unknown id and a session of another kind both give AISessionNotExistException.
        ConversationChatSession session = sessionManager.getSession(chatSessionId)
                .orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        if (!(session instanceof FineAssistantSession)) {
            throw new AISessionNotExistException(chatSessionId);
        }
        return (FineAssistantSession) session;
    }

    private List<AnalysisTableInfoBean> loadTableInfos(String subjectId, String[] tableNames, UserAuthority userAuthority) {
        if (tableNames == null || tableNames.length == 0) {
            throw new TableNotSaveException();
        }
        List<AnalysisTableInfoBean> tableInfos = new ArrayList<>();
        for (String tableName : tableNames) {
            // Fields are loaded per table with the user's authority, in the order the names were
            // given.
            List<BusinessFieldBean> fields = subjectService.loadSubjectTableBusinessFields(subjectId, tableName, userAuthority);
            // Each field is named by its transfer name when set, else by its own name, and keeps
            // its type code; for example a field amt with transfer name Amount becomes Amount.
            tableInfos.add(new AnalysisTableInfoBean(tableName, fields.stream()
                    .map(field -> new AnalysisTableInfoBean.AnalysisFieldInfo(
                            StringUtils.isEmpty(field.getTransferName()) ? field.getName() : field.getTransferName(), field.getType()))
                    .collect(Collectors.toList())));
        }
        return tableInfos;
    }

    private static TableWidgetBean buildDetailTable(AnalysisTableInfoBean tableInfo) {
        // Starts from the constructor's default detail table, then names it after the table and
        // binds it to that single table.
        TableWidgetBean tableWidgetBean = ConversationContext.getBean(DetailTableWidgetBeanConstructor.class).construct();
        tableWidgetBean.setName(tableInfo.getTableName());
        tableWidgetBean.setTimeStamp(System.currentTimeMillis());
        WidgetSourceBean source = new WidgetSourceBean();
        source.setTableNames(Collections.singletonList(tableInfo.getTableName()));
        tableWidgetBean.setTableSource(source);
        return tableWidgetBean;
    }

    private static FineDashBoardService getDashBoardService() {
        // Fetched from the context on each call rather than held in a field.
        return StableManager.getContext().getServiceBean(FineDashBoardService.class);
    }

    private static WidgetGeneralAssistant getAssistant(FineAssistantSession session) {
        // A fresh proxy per call, tied to the session's memory so later questions see the plan; it
        // carries the streaming model for the thinking step and the blocking one for the dashboard
        // steps.
        return AiServices.builder(WidgetGeneralAssistant.class)
                .streamingChatLanguageModel(LLM.getStreamingLLM())
                .chatLanguageModel(LLM.getLLM())
                .chatMemory(session.getMessageWindowChatMemory())
                .build();
    }
}
