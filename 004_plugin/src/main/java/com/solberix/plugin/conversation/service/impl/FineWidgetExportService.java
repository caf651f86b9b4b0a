/*
 * Writes the chart of an earlier conversation round to the HTTP response as an export file, and
 * serves stored exports by operation id. export finds the chat session and the round for a
 * queryId, wraps the round's first widget in an ExportWidgetBean and picks an export strategy. It
 * then builds, fills and writes the workbook inside executeEventWithEditSession, which gets a
 * SessionOpenInfo made from the request user, the subject id and the session's edit key and edit
 * session ids. downloadExport writes the ExportCache entry for an operationId and then removes it.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.exception.conf.FineNoAuthException;
import com.solberix.dashboard.api.FineReportEntryType;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.export.ExportWidgetBean;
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
import com.solberix.plugin.conversation.service.ConversationSessionSubjectService;
import com.solberix.plugin.conversation.service.WidgetExportService;
import com.solberix.plugin.conversation.session.ConversationSubjectSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionManager;
import com.solberix.plugin.conversation.util.DateTimeUtil;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.service.StableManager;
import com.fr.log.FineLoggerFactory;

import java.io.IOException;
import java.util.Collections;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@AutoBind
public class FineWidgetExportService implements WidgetExportService {
    /**
     * Both fields are resolved from ConversationContext when the instance is built, so those beans
     * must already be registered by then.
     */
    private final ConversationSubjectSessionManager subjectSessionManager = ConversationContext.getBean(ConversationSubjectSessionManager.class);

    private final ConversationSessionSubjectService conversationSessionSubjectService = ConversationContext.getBean(ConversationSessionSubjectService.class);

    /**
     * 1 查询query对应的图表Bean 2 查询对应的主题域信息，放入线程 3 封装导出所需的信息 4 调用导出
     */
    @Override
    public void export(String chatSessionId, String queryId, String base64, String operationId, HttpServletRequest request, HttpServletResponse response) throws IOException {
        FineWidgetExecutorService widgetExecutorService = StableManager.getContext().getServiceBean(FineWidgetExecutorService.class);
        // Built from the request before the lambda, and then captured for buildExportParameter and
        // the user id in the output context.
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
        // Taken before the session lookup, so the logged cost covers lookup, strategy selection,
        // data gathering and writing.
        long startTime = System.currentTimeMillis();
        // An unknown chat session id fails with AISessionNotExistException before anything is
        // written to the response.
        ConversationSubjectSession subjectSession = this.subjectSessionManager.getSession(chatSessionId)
                .orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        ConversationSubjectSession.HistoryRound historyRound = subjectSession
                .getHistoryRoundByQueryId(queryId)
                .orElseThrow(() -> new RuntimeException("history round of " + queryId + " not found"));
        // Only the first widget of the round is exported. An empty list throws
        // IndexOutOfBoundsException, and a widget that is not a TableWidgetBean fails on the cast
        // in buildExportWidgetBean.
        WidgetBean widgetBean = historyRound.getWidgetBeanList().get(0);
        // The edit session id becomes the export bean's sessionId, and from there the
        // ExportParameter's sessionId.
        String editSessionId = subjectSession.getEditSession().getEditSessionId();
        ExportWidgetBean exportWidgetBean = buildExportWidgetBean(widgetBean, base64, editSessionId);
        // The strategy is chosen from type 2 and the bean's file type, which buildExportWidgetBean
        // always sets to 1.
        ExportModelStrategy exportModelStrategy = ExportModelCreator.getExportModelProvider()
                .getExportModelStrategy(new BIExportStrategyContext.Builder()
                        .type(2)
                        .fileType(exportWidgetBean.getFileType())
                        .build());
        FineConversationSessionSubjectService.SessionOpenInfo sessionOpenInfo = new FineConversationSessionSubjectService.SessionOpenInfo(
                userAuthority,
                subjectSession.getSubjectId(),
                subjectSession.getEditSession().getEditKeyId(),
                subjectSession.getEditSession().getEditSessionId()
        );
        this.conversationSessionSubjectService.executeEventWithEditSession(
                () -> {
                    try {
                        // The ExportParameter is built inside the event, so it is created while
                        // the edit session from sessionOpenInfo is in effect.
                        ExportParameter exportParameter = buildExportParameter(exportWidgetBean, userAuthority);
                        String userId = exportParameter.getUserAuthority().getUserId();
                        BIWorkBook workbook = exportModelStrategy.exportWordbook().get();
                        // 收集导出数据
                        BIWorkBook resultWorkBook = widgetExecutorService.getExcelWidgetDataAdapter(exportParameter, workbook);
                        // 将workBook转为输出流
                        ExportOutputHandler handler = exportModelStrategy.exportStreamHandler().apply(resultWorkBook);
                        // The name is the formatted query timestamp, a hyphen and the raw query
                        // text. For a query "sales by month" whose timestamp formats to T, the
                        // name is "T-sales by month".
                        String widgetName = DateTimeUtil.formatTimestamp(historyRound.getQueryTimestamp()) + "-" + historyRound.getQuery().getQuery();
                        String fileName = FineExportUtils.getEncodedFileName(widgetName, request);
                        // Writes straight to the response stream. The operationId given here is
                        // the same key that downloadExport later uses to look up ExportCache.
                        handler.export(response.getOutputStream(), new BIExportOutputContext.Builder()
                                .type(ExportType.WIDGET_EXCEL)
                                .fileName(fileName)
                                .userId(userId)
                                .operationId(operationId)
                                .build());
                        long consume = System.currentTimeMillis() - startTime;
                        // Logs the widget's own name, not the timestamped file name.
                        FineLoggerFactory.getLogger().info("widgetName: {} slice export excel end cost: {} ms by user: {}", exportWidgetBean.getWidget().getName(), consume, userId);
                    } catch (FineNoAuthException e) {
                        // A missing permission only sets HTTP 410 (Gone). Nothing is logged or
                        // rethrown, and any bytes already written stay in the response.
                        response.setStatus(HttpServletResponse.SC_GONE);
                    } catch (Exception e) {
                        FineLoggerFactory.getLogger().error("[FineExportAction] export failed", e);
                        // Every other failure, including IOException from the output stream, is
                        // logged and then rethrown wrapped in an unchecked RuntimeException.
                        throw new RuntimeException(e);
                    }
                }, sessionOpenInfo
        );
    }

    /**
     * Each operationId can be downloaded once, because the entry is removed after a successful
     * write. An unknown id leaves the response untouched. If export throws, the removal is skipped
     * and the entry stays.
     */
    @Override
    public void downloadExport(HttpServletResponse response, String operationId) throws Exception {
        // 将 operationId 对应的导出数据写到输出流中
        CachedExportHandler exportCache = ExportCache.getExportCache(operationId);
        if (Objects.nonNull(exportCache)) {
            exportCache.export(response);
            ExportCache.invalidExportCache(operationId);
        }
    }


    /**
     * Fills in fixed defaults around the widget: file type 1, empty report id and name, no filter
     * values and dimError false. The widget is cast to TableWidgetBean.
     */
    private ExportWidgetBean buildExportWidgetBean(WidgetBean widgetBean, String base64, String sessionId) {
        ExportWidgetBean exportWidgetBean = new ExportWidgetBean();
        exportWidgetBean.setWidget((TableWidgetBean) widgetBean);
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
     * Always uses the EDIT entry type. The report id is the empty string that
     * buildExportWidgetBean set.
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

}
