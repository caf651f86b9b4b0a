/*
 * Streams a conversation answer's charts to the HTTP response as an Excel workbook, and serves
 * cached exports by operation id. export builds the user's authority from the request inside the
 * conversation auth context, finds the chat session and the subject session info for the query,
 * then delegates to exportMultiWidgets. The export methods share one pattern: look up the history
 * round for the query, build an export bean and an ExportParameter, and pick an
 * ExportModelStrategy. They then run workbook creation and streaming inside
 * executeEventWithEditSession, with a SessionOpenInfo built from the subject's edit session. The
 * downloaded file is named from the round's query time and original question.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.exception.conf.FineNoAuthException;
import com.solberix.common.impl.service.export.ExportParameter;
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
import com.solberix.dashboard.impl.service.export.ExportType;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.auth.ConversationAuthContextHelper;
import com.solberix.plugin.conversation.bean.SessionOpenInfo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.session.AIQueryHistoryRoundNotFoundException;
import com.solberix.plugin.conversation.service.ConversationSessionService;
import com.solberix.plugin.conversation.service.ConversationSessionSubjectService;
import com.solberix.plugin.conversation.service.WidgetExportService;
import com.solberix.plugin.conversation.session.ConversationSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.session.history.ConversationHistoryRound;
import com.solberix.plugin.conversation.session.history.ConversationResolvedChart;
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
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 提供会话中导出方法的实现
 */

@AutoBind
public class FineWidgetExportService implements WidgetExportService {
    /**
     * Both services are looked up from ConversationContext once, when the instance is created.
     */
    private final ConversationSessionSubjectService conversationSessionSubjectService = ConversationContext.getBean(ConversationSessionSubjectService.class);
    private final ConversationSessionService sessionService = ConversationContext.getBean(ConversationSessionService.class);

    /**
     * Runs inside the conversation auth context. The lambda returns null because the export writes
     * straight to the response and produces no result.
     */
    @Override
    public void export(String chatSessionId, String queryId, String base64, String operationId, HttpServletRequest request, HttpServletResponse response) throws IOException {
        ConversationAuthContextHelper.executeWithinContext(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            ConversationSession subjectSession = sessionService.getConversationChatSession(chatSessionId);
            ConversationSubjectSessionInfo subjectSessionInfo = subjectSession.getConversationSubjectInfoByQueryId(queryId);
            exportMultiWidgets(operationId, queryId, base64, subjectSession, subjectSessionInfo, userAuthority, request, response);
            return null;
        });
    }
    /**
     * Exports only the first resolved chart of the round, which must be a table widget because
     * buildExportWidgetBean casts it to TableWidgetBean. The strategy is chosen with type 2 and
     * the bean's file type, and the parameter uses the EDIT entry type. widgetExecutorService
     * fills the workbook from the strategy's supplier, and the strategy's stream handler then
     * writes it as WIDGET_EXCEL. A FineNoAuthException becomes HTTP 410 with nothing logged; any
     * other failure is logged and rethrown as a RuntimeException.
     */
    private void exportSingleWidget(String operationId, String queryId, String base64, ConversationSession subjectSession, ConversationSubjectSessionInfo subjectSessionInfo, UserAuthority userAuthority, HttpServletRequest request, HttpServletResponse response){
        // Taken before any setup, so the logged cost covers lookup, bean building and streaming,
        // and it is logged only when the export succeeds.
        long startTime = System.currentTimeMillis();
        FineWidgetExecutorService widgetExecutorService = StableManager
                .getContext().getServiceBean(FineWidgetExecutorService.class);
        ConversationHistoryRound historyRound = subjectSession.getHistoryRoundByQueryId(queryId)
                .orElseThrow(() -> new AIQueryHistoryRoundNotFoundException(queryId));
        // get(0) throws when the round has no resolved charts.
        WidgetBean widgetBean = historyRound.getResolvedCharts().get(0).getWidgetBean();
        String editSessionId = subjectSessionInfo.getEditSession().getEditSessionId();
        ExportWidgetBean exportWidgetBean = buildExportWidgetBean(widgetBean, base64, editSessionId);
        ExportModelStrategy exportModelStrategy = ExportModelCreator.getExportModelProvider().getExportModelStrategy(new BIExportStrategyContext.Builder()
                .type(2)
                .fileType(exportWidgetBean.getFileType())
                .build());
        SessionOpenInfo sessionOpenInfo = new SessionOpenInfo(userAuthority,
                subjectSessionInfo.getSubjectId(),
                subjectSessionInfo.getEditSession().getEditKeyId(),
                subjectSessionInfo.getEditSession().getEditSessionId());
        conversationSessionSubjectService.executeEventWithEditSession(() -> {
            try {
                ExportParameter exportParameter = buildExportParameter(exportWidgetBean, userAuthority);
                String userId = exportParameter.getUserAuthority().getUserId();
                BIWorkBook workbook = exportModelStrategy.exportWordbook().get();
                BIWorkBook resultWorkBook = widgetExecutorService.getExcelWidgetDataAdapter(exportParameter, workbook);
                ExportOutputHandler handler = exportModelStrategy.exportStreamHandler().apply(resultWorkBook);

                // The name is the formatted query time, a hyphen and the original question text;
                // FineExportUtils then encodes it for the requesting client.
                String widgetName = DateTimeUtil.formatTimestamp(historyRound.getQueryTime()) + "-" + historyRound.getOriginQuery().getQuery();
                String fileName = FineExportUtils.getEncodedFileName(widgetName, request);

                handler.export(response.getOutputStream(), new BIExportOutputContext.Builder()
                        .type(ExportType.WIDGET_EXCEL)
                        .fileName(fileName)
                        .userId(userId)
                        .operationId(operationId)
                        .build()
                );
                long consume = System.currentTimeMillis() - startTime;
                FineLoggerFactory.getLogger().info("widgetName: {} slice export excel end cost: {} ms by user: {}", exportWidgetBean.getWidget().getName(), consume, userId);
            } catch (FineNoAuthException e) {
                response.setStatus(HttpServletResponse.SC_GONE);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("[FineExportAction] export failed",  e);
                throw new RuntimeException(e);
            }
        }, sessionOpenInfo);
    }

    /**
     * Exports every resolved chart of the round into one workbook as GLOBAL_EXCEL. The widgets
     * keep the round's chart order, are renamed from their sub-queries, and are passed with an
     * ExportParameter that uses the VIEW entry type and the edit session id. Unlike the
     * single-widget path there is no special case for FineNoAuthException: every exception inside
     * the edit-session event is logged and rethrown as a RuntimeException.
     */
    private void exportMultiWidgets(String operationId, String queryId, String base64, ConversationSession subjectSession, ConversationSubjectSessionInfo subjectSessionInfo, UserAuthority userAuthority, HttpServletRequest request, HttpServletResponse response) {
        long startTime = System.currentTimeMillis();
        FineWidgetExecutorService widgetExecutorService = StableManager
                .getContext().getServiceBean(FineWidgetExecutorService.class);
        String userId = userAuthority.getUserId();
        ConversationHistoryRound historyRound = subjectSession.getHistoryRoundByQueryId(queryId)
                .orElseThrow(() -> new AIQueryHistoryRoundNotFoundException(queryId));
        // Widgets and sub-queries are collected from the same resolved-chart list, so index i in
        // each refers to the same chart, which buildGlobalExportWidgetBean relies on when naming.
        List<WidgetBean> widgetBeanList = historyRound.getResolvedCharts().stream().map(ConversationResolvedChart::getWidgetBean).collect(Collectors.toList());
        String editSessionId = subjectSessionInfo.getEditSession().getEditSessionId();
        GlobalExportWidgetBean widgetBean = buildGlobalExportWidgetBean(widgetBeanList, base64, editSessionId, historyRound.getOriginQuery(), historyRound.getResolvedCharts().stream().map(ConversationResolvedChart::getQuery).collect(Collectors.toList()));
        // Built inline instead of through buildExportParameter, since the global export attaches
        // no ExportWidgetBean and uses VIEW rather than EDIT.
        ExportParameter exportParameter = new ExportParameter();
        exportParameter.setUserAuthority(userAuthority);
        exportParameter.setSessionId(widgetBean.getSessionId());
        exportParameter.setReportId(widgetBean.getReportId());
        exportParameter.setEntryType(FineReportEntryType.VIEW);

        // 会话中导出，仅导出excel格式
        ExportModelStrategy exportModelStrategy = ExportModelCreator.getExportModelProvider()
                .getExportModelStrategy(new BIExportStrategyContext.Builder()
                .type(1)
                .build());

        // 获取sessionOpenInfo
        SessionOpenInfo sessionOpenInfo = new SessionOpenInfo(userAuthority,
                subjectSessionInfo.getSubjectId(),
                subjectSessionInfo.getEditSession().getEditKeyId(),
                subjectSessionInfo.getEditSession().getEditSessionId());

        conversationSessionSubjectService.executeEventWithEditSession(() -> {
            try {
                String widgetName = DateTimeUtil.formatTimestamp(historyRound.getQueryTime()) + "-" + historyRound.getOriginQuery().getQuery();
                String fileName = FineExportUtils.getEncodedFileName(widgetName, request);
                // The strategy supplies the workbook that exportGlobalExcel fills, and the stream
                // handler from the same strategy writes the filled workbook to the response.
                BIWorkBook wordbook = exportModelStrategy.exportWordbook().get();
                BIWorkBook resultWorkbook = widgetExecutorService.exportGlobalExcel(widgetBean, exportParameter, wordbook);
                ExportOutputHandler handler = exportModelStrategy.exportStreamHandler().apply(resultWorkbook);
                handler.export(response.getOutputStream(), new BIExportOutputContext.Builder()
                        .type(ExportType.GLOBAL_EXCEL)
                        .fileName(fileName)
                        .userId(userId)
                        .operationId(operationId)
                        .build()
                );
                // Measured from the start of exportMultiWidgets and logged only after the handler
                // has finished writing.
                long consume = System.currentTimeMillis() - startTime;
                FineLoggerFactory.getLogger().info("reportId : {} operationId:{} global export excel end cost : {} ms by user: {}", widgetBean.getReportId(), operationId, consume, userId);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("[FineWidgetExportService] export failed",  e);
                throw new RuntimeException(e);
            }
        }, sessionOpenInfo);
    }

    /**
     * Writes the export cached under operationId to the response, then invalidates that cache
     * entry. If nothing is cached under the id, the response is left untouched. If writing throws,
     * the invalidation is skipped and the entry stays cached.
     */
    @Override
    public void downloadExport(HttpServletResponse response, String operationId) throws Exception {
        CachedExportHandler exportCache = ExportCache.getExportCache(operationId);
        if (Objects.nonNull(exportCache)) {
            exportCache.export(response);
            ExportCache.invalidExportCache(operationId);
        }
    }


    /**
     * Fills fixed settings for a conversation widget: file type 1, empty report id and name, no
     * filter values and no dimension error flag. The widget must be a TableWidgetBean or the cast
     * throws ClassCastException.
     */
    private ExportWidgetBean buildExportWidgetBean(WidgetBean widgetBean, String base64, String sessionId) {
        ExportWidgetBean exportWidgetBean = new ExportWidgetBean();
        exportWidgetBean.setWidget(((TableWidgetBean) widgetBean));
        exportWidgetBean.setBase64(base64);
        exportWidgetBean.setSessionId(sessionId);
        exportWidgetBean.setFileType(1);
        exportWidgetBean.setReportId("");
        exportWidgetBean.setReportName("");
        exportWidgetBean.setFilterValue(Collections.emptyList());
        exportWidgetBean.setDimError(false);
        return exportWidgetBean;
    }

    /**
     * Binds the export bean to the user and the bean's edit session id with the EDIT entry type,
     * taking the report id from the bean as buildExportWidgetBean set it.
     */
    private ExportParameter buildExportParameter(ExportWidgetBean widgetBean, UserAuthority userAuthority) {
        ExportParameter exportParameter = new ExportParameter();
        exportParameter.setUserAuthority(userAuthority);
        exportParameter.setSessionId(widgetBean.getSessionId());
        exportParameter.setReportId(widgetBean.getReportId());
        exportParameter.setEntryType(FineReportEntryType.EDIT);
        exportParameter.setExportWidgetBean(widgetBean);
        return exportParameter;
    }

    /**
     * Renames the given widgets in place, orders them in a map, and takes the report id from the
     * first widget. With widgets [w1, w2] and sub-queries [q1, null], w1 is named after q1's query
     * and w2 after the original query. An empty widget list throws IndexOutOfBoundsException at
     * get(0).
     */
    private GlobalExportWidgetBean buildGlobalExportWidgetBean(List<WidgetBean> widgetBeanList, String base64, String sessionId, QuerySentence originQuery, List<QuerySentence> subQueryList) {
        GlobalExportWidgetBean globalExportWidgetBean = new GlobalExportWidgetBean();
        globalExportWidgetBean.setBase64(base64);
        globalExportWidgetBean.setSessionId(sessionId);
        // 按当前顺序依次用子查询设置组件名，子查询为空时使用原始问句
        for (int i = 0; i < widgetBeanList.size(); i++) {
            WidgetBean widgetBean = widgetBeanList.get(i);
            if (CollectionUtils.isNotEmpty(subQueryList) && subQueryList.size() >= i ) {
                widgetBean.setName(subQueryList.get(i) == null ? originQuery.getQuery() : subQueryList.get(i).getQuery());
            }
        }
        // LinkedHashMap keyed by wid keeps chart order. When two widgets share a wid, the later
        // bean replaces the earlier one's value but keeps the first one's position.
        LinkedHashMap<String, WidgetBean> widgetBeanMap = new LinkedHashMap<>();
        widgetBeanList.forEach(widgetBean -> {
            WidgetBean bean = widgetBeanMap.put(widgetBean.getWid(), widgetBean);
        });
        globalExportWidgetBean.setWidgets(widgetBeanMap);
        // 设置报表id
        globalExportWidgetBean.setReportId(widgetBeanList.get(0).getReportId());
        return globalExportWidgetBean;
    }


}
