/*
 * Streams an Excel export of the widgets produced by one conversation query round, and serves
 * exports cached under an operation id. export builds the user's authority from the request,
 * resolves the conversation session, and hands off to exportMultiWidgets. That method gathers
 * every widget of the round into one global workbook. The write runs inside
 * conversationSessionSubjectService.executeEventWithEditSession, opened with the user, the focused
 * subject, and the session's edit key and edit-session ids. downloadExport is separate: it
 * replays, then drops, a cached handler keyed by operation id.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.exception.conf.FineNoAuthException;
import com.solberix.dashboard.api.FineReportEntryType;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.export.ExportWidgetBean;
import com.solberix.dashboard.api.bean.widget.export.GlobalExportWidgetBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.api.service.FineWidgetExecutorService;
import com.solberix.dashboard.export.model.api.BIExportOutputContext;
import com.solberix.dashboard.export.model.api.BIExportStrategyContext;
import com.solberix.dashboard.export.model.api.BIWorkBook;
import com.solberix.dashboard.export.model.api.CachedExportHandler;
import com.solberix.dashboard.export.model.api.ExportOutputHandler;
import com.solberix.dashboard.export.model.cache.ExportCache;
import com.solberix.dashboard.export.model.provider.ExportModelCreator;
import com.solberix.dashboard.export.model.provider.strategy.ExportModelStrategy;
import com.solberix.dashboard.impl.helper.FineExportUtils;
import com.solberix.dashboard.impl.service.export.ExportParameter;
import com.solberix.dashboard.impl.service.export.ExportType;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.session.AISessionNotExistException;
import com.solberix.plugin.conversation.exception.session.AISessionNotFocusSubjectException;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.service.ConversationSessionSubjectService;
import com.solberix.plugin.conversation.service.WidgetExportService;
import com.solberix.plugin.conversation.session.ConversationSession;
import com.solberix.plugin.conversation.session.ConversationSessionManager;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.util.DateTimeUtil;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.service.StableManager;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@AutoBind
public class FineWidgetExportService implements WidgetExportService {

    /**
     * session管理器
     */
    private final ConversationSessionManager subjectSessionManager = ConversationContext.getBean(ConversationSessionManager.class);

    /**
     * 会话主题服务
     */
    private final ConversationSessionSubjectService conversationSessionSubjectService = ConversationContext.getBean(ConversationSessionSubjectService.class);

    /**
     * 导出widget
     */
    @Override
    public void export(String chatSessionId, String queryId, String base64, String operationId, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The authority comes from the request and is reused for both the export parameter and the
        // session-open info.
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
        // An unknown chatSessionId ends the call with AISessionNotExistException before anything
        // is written to the response.
        ConversationSession subjectSession = this.subjectSessionManager.getSession(chatSessionId).orElseThrow(() -> new AISessionNotExistException(chatSessionId));

        // Exports from this entry point always take the multi-widget global path.
        exportMultiWidgets(operationId, queryId, base64, subjectSession, userAuthority, request, response);
    }

    /**
     * 导出为单个widget
     *
     * @param operationId   操作Id
     * @param queryId       查询Id
     * @param base64        base64数据
     * @param subjectSession subjectSession
     * @param userAuthority 获取用户权限
     * @param request            http请求
     * @param response           http响应
     */

    private void exportSingleWidget(String operationId, String queryId, String base64, ConversationSession subjectSession, UserAuthority userAuthority, HttpServletRequest request, HttpServletResponse response) {

        //记录开始时间
        long startTime = System.currentTimeMillis();
        // 获取控件服务
        FineWidgetExecutorService widgetExecutorService = StableManager.getContext().getServiceBean(FineWidgetExecutorService.class);

        // 获取历史轮次
        final ConversationSession.HistoryRound historyRound = subjectSession.getHistoryRoundByQueryId(queryId).orElseThrow(() -> new RuntimeException("history round of " + queryId + " not found"));
        // 获取widget对象
        WidgetBean widgetBean = historyRound.getWidgetBeanList().get(0);
        // 检索会话id
        String editSessionId = subjectSession.getEditSession().getEditSessionId();

        // Only the first widget of the round is used. An empty widget list fails on get(0) above.
        // buildExportWidgetBean casts the widget to TableWidgetBean, so a first widget of another
        // type fails with ClassCastException.
        ExportWidgetBean exportWidgetBean = buildExportWidgetBean(widgetBean, base64, editSessionId);
        // 构建模型提供者
        ExportModelStrategy exportModelStrategy = ExportModelCreator.getExportModelProvider().getExportModelStrategy(new BIExportStrategyContext.Builder()
                .type(2)
                .fileType(exportWidgetBean.getFileType())
                .build());
        // 构建会话信息
        FineConversationSessionSubjectService.SessionOpenInfo sessionOpenInfo = new FineConversationSessionSubjectService.SessionOpenInfo(
                userAuthority,
                subjectSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new).getSubjectId(),
                subjectSession.getEditSession().getEditKeyId(),
                subjectSession.getEditSession().getEditSessionId());

        // 执行导出事件
        this.conversationSessionSubjectService.executeEventWithEditSession(() -> {
            // The start time was taken before the history lookup, so the logged cost also covers
            // setup and opening the edit session.
            try {
                //构建导出参数
                ExportParameter exportParameter = buildExportParameter(exportWidgetBean, userAuthority);
                //获取当前登录用户Id
                String userId = exportParameter.getUserAuthority().getUserId();
                //获取workbook
                BIWorkBook workbook = exportModelStrategy.exportWordbook().get();

                // The executor fills the empty workbook supplied by the strategy, using the
                // parameter that carries the export bean and the EDIT entry type.
                BIWorkBook resultWorkBook = widgetExecutorService.getExcelWidgetDataAdapter(exportParameter, workbook);

                // The strategy's stream handler wraps the filled workbook; nothing is written
                // until export is called on it.
                ExportOutputHandler handler = exportModelStrategy.exportStreamHandler().apply(resultWorkBook);

                // The name is the formatted query time, a dash, and the raw query text. For
                // example, query "sales by region" gives the formatted time followed by "-sales by
                // region".
                String widgetName = DateTimeUtil.formatTimestamp(historyRound.getQueryTimestamp()) + "-" + historyRound.getQuery().getQuery();

                // The encoded form depends on the request, which is passed in with the name.
                String fileName = FineExportUtils.getEncodedFileName(widgetName, request);
                // Writes straight to the servlet output stream, tagging the output with the user
                // and the operation id.
                handler.export(response.getOutputStream(), new BIExportOutputContext.Builder()
                        .type(ExportType.WIDGET_EXCEL)
                        .fileName(fileName)
                        .userId(userId)
                        .operationId(operationId)
                        .build());
                long consume = System.currentTimeMillis() - startTime;

                FineLoggerFactory.getLogger().info("widgetName: {} slice export excel end cost: {} ms by user: {}", exportWidgetBean.getWidget().getName(), consume, userId);
            } catch (FineNoAuthException e) {
                // A permission failure is not rethrown. The response status is set to 410
                // (SC_GONE) and the event body returns normally.
                response.setStatus(HttpServletResponse.SC_GONE);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("[FineExportAction] export failed", e);
                // Any other failure is logged and rethrown wrapped in a RuntimeException from
                // inside the event body.
                throw new RuntimeException(e);
            }
        }, sessionOpenInfo);
    }

    /**
     *  导出多个widget
     */
    private void exportMultiWidgets(String operationId, String queryId, String base64, ConversationSession subjectSession, UserAuthority userAuthority, HttpServletRequest request, HttpServletResponse response) {
        // Timing starts here, so the logged cost includes the history lookup, bean building and
        // opening the edit session.
        long startTime = System.currentTimeMillis();
        //获取控件服务
        FineWidgetExecutorService widgetExecutorService = StableManager.getContext().getServiceBean(FineWidgetExecutorService.class);
        // 获取用户id
        String userId = userAuthority.getUserId();

        // An unknown queryId fails with a RuntimeException naming the id, before any output.
        final ConversationSession.HistoryRound historyRound = subjectSession.getHistoryRoundByQueryId(queryId).orElseThrow(() -> new RuntimeException("history round of " + queryId + " not found"));
        List<WidgetBean> widgetBeanList = historyRound.getWidgetBeanList();

        String editSessionId = subjectSession.getEditSession().getEditSessionId();
        // The round's widget beans are renamed from its sub-queries during this call.
        GlobalExportWidgetBean widgetBean = buildGlobalExportWidgetBean(widgetBeanList, base64, editSessionId, historyRound.getSubQueryList());

        // This parameter is built outside the event body and uses the VIEW entry type with no
        // export bean attached. The single-widget path sets EDIT and attaches its bean.
        ExportParameter exportParameter = new ExportParameter();
        exportParameter.setUserAuthority(userAuthority);
        exportParameter.setSessionId(widgetBean.getSessionId());
        exportParameter.setReportId(widgetBean.getReportId());
        exportParameter.setEntryType(FineReportEntryType.VIEW);

        // A session with no focused subject throws AISessionNotFocusSubjectException while
        // SessionOpenInfo is built below, still before the event body runs.
        ExportModelStrategy exportModelStrategy = ExportModelCreator.getExportModelProvider().getExportModelStrategy(new BIExportStrategyContext.Builder()
                .type(1)
                .build());

        // 构建会话信息
        FineConversationSessionSubjectService.SessionOpenInfo sessionOpenInfo = new FineConversationSessionSubjectService.SessionOpenInfo(
                userAuthority,
                subjectSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new).getSubjectId(),
                subjectSession.getEditSession().getEditKeyId(),
                subjectSession.getEditSession().getEditSessionId());

        // 执行导出事件
        this.conversationSessionSubjectService.executeEventWithEditSession(() -> {
            try {
                // Uses the same time-dash-query naming as the single-widget path, so both paths
                // give the same file name for one round.
                String widgetName = DateTimeUtil.formatTimestamp(historyRound.getQueryTimestamp()) + "-" + historyRound.getQuery().getQuery();

                String fileName = FineExportUtils.getEncodedFileName(widgetName, request);
                // A fresh workbook from the strategy supplier is passed to exportGlobalExcel
                // together with all widgets and the shared parameter.
                BIWorkBook wordbook = exportModelStrategy.exportWordbook().get();
                BIWorkBook resultWorkbook = widgetExecutorService.exportGlobalExcel(widgetBean, exportParameter, wordbook);

                ExportOutputHandler handler = exportModelStrategy.exportStreamHandler().apply(resultWorkbook);

                // GLOBAL_EXCEL output. userId was read from the authority before the body runs.
                handler.export(response.getOutputStream(), new BIExportOutputContext.Builder()
                        .type(ExportType.GLOBAL_EXCEL)
                        .fileName(fileName)
                        .userId(userId)
                        .operationId(operationId)
                        .build());


                long consume = System.currentTimeMillis() - startTime;

                FineLoggerFactory.getLogger().info("reportId : {} operationId:{} global export excel end cost : {} ms by user: {}",
                        widgetBean.getReportId(), operationId, consume, userId);
            } catch (Exception e) {
                // Every failure here, permission errors included, is logged and rethrown wrapped
                // in a RuntimeException. This path sets no 410 status.
                FineLoggerFactory.getLogger().error("[FineWidgetExportService] export failed", e);
                throw new RuntimeException(e);
            }
        }, sessionOpenInfo);
    }

    /**
     * downloadExport = 下载导出
     */
    @Override
    public void downloadExport(HttpServletResponse response, String operationId) throws Exception {
        // The lookup finds nothing for an unknown id or one already downloaded. In that case the
        // response is left untouched and no error is raised.
        CachedExportHandler exportCache = ExportCache.getExportCache(operationId);
        if (Objects.nonNull(exportCache)) {
            exportCache.export(response);
            // Invalidation happens only after export returns, so an export that throws leaves the
            // entry cached. A second successful call for the same id finds nothing.
            ExportCache.invalidExportCache(operationId);
        }
    }

    /**
     * 构建导出widget
     */
    private ExportWidgetBean buildExportWidgetBean(WidgetBean widgetBean, String base64, String sessionId) {
        ExportWidgetBean exportWidgetBean = new ExportWidgetBean();
        // The cast is unchecked here; any WidgetBean that is not a TableWidgetBean throws
        // ClassCastException.
        exportWidgetBean.setWidget((TableWidgetBean) widgetBean);
        exportWidgetBean.setBase64(base64);
        exportWidgetBean.setSessionId(sessionId);
        // The fixed file type here is also the fileType passed to the strategy lookup in
        // exportSingleWidget.
        exportWidgetBean.setFileType(1);
        // Report id and name are empty strings, and buildExportParameter copies this empty report
        // id into ExportParameter.
        exportWidgetBean.setReportId("");
        exportWidgetBean.setReportName("");
        //不传筛选值
        exportWidgetBean.setFilterValue(Collections.emptyList());
        // The dimension-error flag is always cleared on the bean built here.
        exportWidgetBean.setDimError(false);
        return exportWidgetBean;
    }

    /**
     * 构建导出参数
     */
    private ExportParameter buildExportParameter(ExportWidgetBean widgetBean, UserAuthority userAuthority) {
        ExportParameter exportParameter = new ExportParameter();
        exportParameter.setUserAuthority(userAuthority);
        exportParameter.setSessionId(widgetBean.getSessionId());
        exportParameter.setReportId(widgetBean.getReportId());
        // EDIT entry type, with the export bean attached so the executor reads the widget, base64
        // and filters from it.
        exportParameter.setEntryType(FineReportEntryType.EDIT);
        exportParameter.setExportWidgetBean(widgetBean);
        return exportParameter;
    }

    /**
     * 构建全局导出widget描述，widget名称取对应子问句
     */
    private GlobalExportWidgetBean buildGlobalExportWidgetBean(List<WidgetBean> widgetBeanList, String base64, String sessionId, List<QuerySentence> subQueryList) {
        GlobalExportWidgetBean globalExportWidgetBean = new GlobalExportWidgetBean();
        globalExportWidgetBean.setBase64(base64);
        globalExportWidgetBean.setSessionId(sessionId);
        // Widgets are renamed by position: widget i takes the text of sub-query i while one
        // exists. For example, three widgets and two sub-queries rename the first two and keep the
        // third's name. A null or empty sub-query list renames nothing.
        for (int i = 0; i < widgetBeanList.size(); i++) {
            WidgetBean widgetBean = widgetBeanList.get(i);
            if (CollectionUtils.isNotEmpty(subQueryList) && subQueryList.size() > i) {
                // setName changes the beans in the passed list itself, not copies made here.
                widgetBean.setName(subQueryList.get(i).getQuery());
            }
        }
        // The LinkedHashMap keyed by wid keeps list order. A repeated wid keeps its first position
        // but holds the later bean.
        LinkedHashMap<String, WidgetBean> widgetBeanMap = new LinkedHashMap<>();
        widgetBeanList.forEach(widgetBean -> widgetBeanMap.put(widgetBean.getWid(), widgetBean));
        globalExportWidgetBean.setWidgets(widgetBeanMap);
        // The report id comes from the first widget only, so an empty widget list throws
        // IndexOutOfBoundsException here.
        globalExportWidgetBean.setReportId(widgetBeanList.get(0).getReportId());
        return globalExportWidgetBean;
    }
}
