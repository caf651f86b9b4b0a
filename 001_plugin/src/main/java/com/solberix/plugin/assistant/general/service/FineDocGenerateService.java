/*
 * Streams an AI-written analysis document to the browser as server-sent events, built from chosen
 * dashboard table widgets and single fields. generateDoc checks the LLM settings and then, on a
 * pooled thread inside a subject edit session, loads each widget and enriches its fields with the
 * subject's measures. It also builds a one-field table widget per chosen field and asks
 * DocGenerateQueryBuilder for a prompt. Two model calls follow: a reasoning stream forwarded as
 * THINK events, then a document stream whose tokens go through a blocking queue to a
 * DocParseThread. That thread turns Markdown lines into headings, paragraphs, lists, tables,
 * dividers and widget embeds, sent as REPORT events. When the stream ends, the handler joins the
 * parser and then either fails the emitter or sends the embedded widgets and completes.
 */
package com.solberix.plugin.assistant.general.service;

import com.solberix.burger.api.request.configuration.subject.SubjectIdsRequestBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.service.conf.FineMeasureService;
import com.solberix.common.exception.FineEngineException;
import com.solberix.common.impl.cell.dashboard.helper.FineFieldToTableHelper;
import com.solberix.common.impl.service.simple.SubjectSimpleSessionHelper;
import com.solberix.dashboard.api.bean.doc.attr.EmbedEntryAttr;
import com.solberix.dashboard.api.bean.doc.attr.HeadingAttr;
import com.solberix.dashboard.api.bean.doc.attr.ListItemAttr;
import com.solberix.dashboard.api.bean.doc.attr.OrderedListAttr;
import com.solberix.dashboard.api.bean.doc.attr.ParagraphAttr;
import com.solberix.dashboard.api.bean.doc.attr.TableAttr;
import com.solberix.dashboard.api.bean.doc.attr.TableCellAttr;
import com.solberix.dashboard.api.bean.doc.attr.UnorderedListAttr;
import com.solberix.dashboard.api.bean.doc.content.DocContentBean;
import com.solberix.dashboard.api.bean.doc.content.item.Divider;
import com.solberix.dashboard.api.bean.doc.content.item.EmbedEntry;
import com.solberix.dashboard.api.bean.doc.content.item.Heading;
import com.solberix.dashboard.api.bean.doc.content.item.ListItem;
import com.solberix.dashboard.api.bean.doc.content.item.OrderedList;
import com.solberix.dashboard.api.bean.doc.content.item.Paragraph;
import com.solberix.dashboard.api.bean.doc.content.item.Table;
import com.solberix.dashboard.api.bean.doc.content.item.TableCell;
import com.solberix.dashboard.api.bean.doc.content.item.TableRow;
import com.solberix.dashboard.api.bean.doc.content.item.Text;
import com.solberix.dashboard.api.bean.doc.content.item.UnorderedList;
import com.solberix.dashboard.api.bean.doc.content.mark.BoldMark;
import com.solberix.dashboard.api.bean.doc.content.mark.ItalicMark;
import com.solberix.dashboard.api.bean.doc.widget.DocDataWidgetBean;
import com.solberix.dashboard.api.bean.doc.widget.DocInnerWidgetBean;
import com.solberix.dashboard.api.bean.doc.widget.DocWidgetBean;
import com.solberix.dashboard.api.bean.measure.MeasureFullConfigBean;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.bean.widget.dimension.sort.DimensionTargetSortBean;
import com.solberix.dashboard.api.bean.widget.field.FieldGroupMeasuresValue;
import com.solberix.dashboard.api.bean.widget.field.WidgetBeanField;
import com.solberix.dashboard.api.bean.widget.field.measure.AbstractMeasureBean;
import com.solberix.dashboard.api.bean.widget.field.measure.BIBusinessModelMeasureBean;
import com.solberix.dashboard.api.bean.widget.field.measure.MeasureBean;
import com.solberix.dashboard.api.bean.widget.field.measure.ParameterMeasureBean;
import com.solberix.dashboard.api.bean.widget.link.DimensionGroupIdBean;
import com.solberix.dashboard.api.bean.widget.parameter.WidgetParameterBean;
import com.solberix.dashboard.api.bean.widget.query.MeasureTableBean;
import com.solberix.dashboard.api.bean.widget.query.WidgetQueryInfoBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.api.response.report.dashboard.measure.MeasureCollectionResponseBean;
import com.solberix.dashboard.api.service.FineDashBoardService;
import com.solberix.dashboard.api.service.FineWidgetExecutorService;
import com.solberix.plugin.assistant.general.bean.DocResultBean;
import com.solberix.plugin.assistant.general.common.DocSendType;
import com.solberix.plugin.assistant.general.exception.OpenAIConfigException;
import com.solberix.plugin.assistant.general.exception.OpenAIContentFilterException;
import com.solberix.plugin.assistant.general.exception.OpenAIOtherException;
import com.solberix.plugin.assistant.general.exception.OpenAITokenReachedException;
import com.solberix.plugin.assistant.general.exception.OpenAIToolExecutionException;
import com.solberix.plugin.assistant.general.llm.LLM;
import com.solberix.plugin.assistant.general.llm.assistant.DocBuildAssistant;
import com.solberix.plugin.assistant.general.util.DocGenerateQueryBuilder;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.service.ConversationSessionSubjectService;
import com.solberix.plugin.conversation.service.DocGenerateService;
import com.solberix.plugin.conversation.service.LLMConfService;
import com.solberix.plugin.conversation.service.MetricService;
import com.solberix.plugin.conversation.bean.SessionOpenInfo;
import com.solberix.plugin.conversation.session.SubjectEditSessionManager;
import com.solberix.plugin.conversation.thread.ConversationThreadPool;
import com.solberix.plugin.conversation.thread.ConversationThreadPoolManager;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.plugin.conversation.widget.generate.construct.DocFieldGroupTableWidgetBeanConstructor;
import com.solberix.service.StableManager;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import dev.langchain4j.model.output.FinishReason;
import dev.langchain4j.service.AiServices;
import dev.langchain4j.service.TokenStream;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;

/**
 * Holds no per-request state in fields; the parse state of a generation (line buffer, list stack,
 * pending table rows, indent unit, used widgets) lives in locals created by consume and passed
 * down, so concurrent generations share only the services and pool below.
 */
@AutoBind
public class FineDocGenerateService implements DocGenerateService {
    /**
     * Collaborators are resolved once when the instance is built; the pool is the shared
     * AI_GENERAL_STREAM pool, so the slow work of generateDoc runs off the request thread.
     */
    private final MetricService metricService = ConversationContext.getBean(MetricService.class);
    private final LLMConfService llmConfService = ConversationContext.getBean(LLMConfService.class);
    private final ConversationThreadPool threadPool = ConversationThreadPoolManager.AI_GENERAL_STREAM.getConversationTreadPool();
    private final ConversationSessionSubjectService conversationSessionSubjectService = ConversationContext.getBean(ConversationSessionSubjectService.class);


    @Override
    public void generateDoc(HttpServletRequest request, Map<String, String> widgets, Map<String, String> fields, String input,
                            String subjectId, String sessionId, UserAuthority userAuthority, SseEmitter emitter) throws Exception {
        // Without stored LLM settings the emitter is failed at once with an OpenAIConfigException
        // and no task is queued, so the client gets an error event instead of waiting.
        if (!llmConfService.isLLMConfExist()) {
            FineLoggerFactory.getLogger().error("[AIGeneral] obtain ai's config failed for doc generation.");
            emitter.completeWithError(new OpenAIConfigException("AI配置异常"));
            return;
        }
        // Everything below runs asynchronously: generateDoc returns once the task is queued, and
        // from then on the emitter is the only way results or errors reach the client.
        threadPool.execute(() -> {
            SessionOpenInfo sessionOpenInfo = new SessionOpenInfo(userAuthority, subjectId, null, sessionId);
            // The work runs through executeEventWithEditSession with the user, subject and session
            // packed into sessionOpenInfo above.
            conversationSessionSubjectService.executeEventWithEditSession(() -> {
                try {
                    // The subject edit session for this sessionId is opened and then checked by
                    // SubjectEditSessionManager, which may clear its cache, before any widget is
                    // read.
                    SubjectSimpleSessionHelper.openNewSubjectEditSession(subjectId, sessionId);
                    SubjectEditSessionManager.checkSubjectSessionAndCleanCacheIfNeeded(sessionId);
                    final FineWidgetExecutorService executor = getWidgetExecutorService();
                    final FineDashBoardService dashBoardService = getDashBoardService();
                    List<WidgetBean> widgetBeans = new ArrayList<>();
                    Map<String, WidgetBean> widgetBeanMap = new HashMap<>();
                    List<WidgetBean> fieldBeans = new ArrayList<>();
                    Map<String, WidgetBean> fieldBeanMap = new HashMap<>();
                    // The widgets map goes from the key the model writes in {widget:key} tokens to
                    // a widget id; each widget is loaded and handled as a TableWidgetBean.
                    for (String key : widgets.keySet()) {
                        String widgetId = widgets.get(key);
                        WidgetBean widgetBean = dashBoardService.getWidgetById(widgetId);
                        TableWidgetBean currentWidget = (TableWidgetBean) widgetBean;
                        WidgetQueryInfoBean queryInfo = currentWidget.getQueryInfo();
                        // The query info is stamped with widget, subject, session and user ids
                        // before the bean is handed to the prompt builder together with the widget
                        // executor.
                        queryInfo.setWidgetId(widgetId);
                        queryInfo.setSubjectId(subjectId);
                        queryInfo.setSessionId(sessionId);
                        queryInfo.setUserId(userAuthority.getUserId());
                        // createNewFields returns null when the subject has no measures; a null or
                        // empty result leaves the widget's existing new fields as they were.
                        List<WidgetBeanField> newFields = createNewFields(currentWidget, subjectId, userAuthority);
                        if (CollectionUtils.isNotEmpty(newFields)) {
                            currentWidget.setNewFields(newFields);
                        }
                        // The list feeds prompt building, while the map keeps the caller's key so
                        // parsed {widget:key} tokens resolve back to this same bean.
                        widgetBeans.add(widgetBean);
                        widgetBeanMap.put(key, widgetBean);
                    }
                    // Each chosen field becomes a synthetic table widget from
                    // buildTableWidgetBean, stored under the caller's key so {field:key} tokens
                    // can find it.
                    for (String key : fields.keySet()) {
                        String fieldId = fields.get(key);
                        WidgetBean widgetBean = buildTableWidgetBean(subjectId, fieldId, userAuthority.getUserId());
                        fieldBeans.add(widgetBean);
                        fieldBeanMap.put(key, widgetBean);
                    }
                    // The prompt builder also receives the emitter and executor; an empty result
                    // means no prompt, in which case neither model call starts and no metric is
                    // committed.
                    String query = DocGenerateQueryBuilder.buildDocGenerateQuery(request, emitter, input, widgetBeans,
                            fieldBeans, executor, userAuthority.getUserId());
                    if (StringUtils.isNotEmpty(query)) {
                        // The metric is committed as soon as aiDocThink returns, which is after
                        // the reasoning stream has been started, so the document may still be
                        // generating at that point.
                        aiDocThink(widgetBeanMap, fieldBeanMap, query, sessionId, emitter);
                        metricService.commitDocGenerateMetric(subjectId, userAuthority.getUserName(), input, widgets, fields);
                    }
                } catch (Exception e) {
                    FineLoggerFactory.getLogger().error("[AIGeneral] prepare doc generation failed.", e);
                    emitter.completeWithError(e);
                    throw new RuntimeException(e);
                }
            }, sessionOpenInfo);

        });
    }


    /**
     * First phase: the model's reasoning on the prompt is streamed token by token as THINK events.
     * The second phase starts from the completion callback with the same prompt, so an error in
     * this phase fails the emitter and no document is generated.
     */
    public void aiDocThink(Map<String, WidgetBean> widgets, Map<String, WidgetBean> fields, String input,
                           String sessionId, SseEmitter emitter) throws Exception {
        DocBuildAssistant assistant = getAssistant();
        TokenStream response = assistant.getDocGenerateThink(input);
        response.onNext(e -> {
                    try {
                        // sendContent throws IOException, for example when the client has gone;
                        // the callback cannot throw checked exceptions, so it is wrapped.
                        sendContent(emitter, e, DocSendType.THINK.getCode());
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                })
                .onComplete(e -> {
                    FineLoggerFactory.getLogger().info("[AIGeneral] docBuilderAI generate think message: {}", e.content());
                    // The document phase is started from inside the completion callback, so it
                    // runs on whichever thread the streaming model uses to deliver that callback.
                    aiDocGenerate(widgets, fields, input, sessionId, emitter);
                })
                .onError(e -> {
                    emitter.completeWithError(new OpenAIOtherException("模型生成分析文档发生异常", e));
                    FineLoggerFactory.getLogger().error("[AIGeneral] llm generate think for doc error.", e);
                }).start();
    }

    /**
     * Second phase: tokens are only queued on the model's callback thread, and a dedicated
     * DocParseThread does the parsing and SSE writes. docWidgets is filled by that parser and read
     * by the completion handler only after the thread has been joined.
     */
    public void aiDocGenerate(Map<String, WidgetBean> widgets, Map<String, WidgetBean> fields, String input,
                              String sessionId, SseEmitter emitter) {
        //开始生成文档
        DocBuildAssistant assistant = getAssistant();

        TokenStream response = assistant.getDocStream(input);
        Map<String, DocWidgetBean> docWidgets = new HashMap<>();
        //解析模型响应，生成文档的内容
        LinkedBlockingQueue<String> blockingQueue = new LinkedBlockingQueue<>();
        AtomicBoolean finished = new AtomicBoolean(false);
        // sessionId is used only to name the thread.
        Thread docParseThread = new DocParseThread(() -> consume(blockingQueue, widgets, fields, finished, emitter, docWidgets), sessionId);
        // 启动文档解析线程
        docParseThread.start();
        response.onNext(e -> {
                    try {
                        produce(blockingQueue, e);
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                })
                .onComplete(e -> {
                    FineLoggerFactory.getLogger().debug("[AIGeneral] docBuilderAI generate message: {}", e.content());
                    // The whole text is logged at debug level; the finish reason decides whether
                    // the client gets the widget payload or an error.
                    modelStreamCompleteHandle(blockingQueue, emitter, finished, docParseThread, e.finishReason(), widgets, sessionId, docWidgets);
                })
                .onError(e -> modelStreamErrorHandle(finished, docParseThread, sessionId, emitter, e))
                .start();
    }

    /**
     * Sets finished and joins the parser so the tokens already received are parsed and sent before
     * the emitter is failed; without the join, REPORT sends could race with completeWithError.
     */
    private void modelStreamErrorHandle(AtomicBoolean finished, Thread docParseThread, String sessionId, SseEmitter emitter, Throwable e) {
        finished.set(true);
        try {
            docParseThread.join();
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
        emitter.completeWithError(new OpenAIOtherException("模型生成分析文档发生异常", e));
        FineLoggerFactory.getLogger().error("[AIGeneral] llm generate doc error.", e);
    }

    /**
     * Normal ending: sends the embed registry (keyed by widget id or dimension field id) as
     * DOC_WIDGETS, then the chosen widgets keyed by their wid rather than the caller's key as
     * WIDGETS, then completes the emitter. Field widgets are absent from WIDGETS; each one travels
     * inside its DocInnerWidgetBean instead.
     */
    private void modelGenerateStop(Map<String, WidgetBean> widgets, String sessionId, SseEmitter emitter, Map<String, DocWidgetBean> docWidgets) {
        try {
            Map<String, WidgetBean> widgetsOfDoc = new HashMap<>();
            for (WidgetBean widgetBean : widgets.values()) {
                widgetsOfDoc.put(widgetBean.getWid(), widgetBean);
            }
            sendContent(emitter, ConversationMapper.write(docWidgets), DocSendType.DOC_WIDGETS.getCode());
            sendContent(emitter, ConversationMapper.write(widgetsOfDoc), DocSendType.WIDGETS.getCode());
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        emitter.complete();
    }

    /**
     * A closing newline is queued first because parseDoc only handles complete lines; if the
     * stream ended with "Sales rose", that text would otherwise stay in the buffer unsent. Then
     * finished is set and the parser joined, so all REPORT events come before the final events.
     */
    private void modelStreamCompleteHandle(LinkedBlockingQueue<String> blockingQueue, SseEmitter emitter,
                                           AtomicBoolean finished, Thread docParseThread, FinishReason finishReason,
                                           Map<String, WidgetBean> widgets, String sessionId,
                                           Map<String, DocWidgetBean> docWidgets) {
        try {
            produce(blockingQueue, "\n");
            finished.set(true);
            docParseThread.join();
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
        // A failure captured by the parse thread takes precedence over the finish reason and ends
        // the request with an error.
        if (docParseThread instanceof DocParseThread && ((DocParseThread) docParseThread).failure != null) {
            emitter.completeWithError(new OpenAIOtherException("模型生成分析文档发生异常", ((DocParseThread) docParseThread).failure));
            return;
        }
        // Only STOP ends normally with the widget payload; LENGTH, CONTENT_FILTER, TOOL_EXECUTION
        // and OTHER each fail the emitter with their own exception type and message.
        switch (finishReason) {
            case LENGTH:
                emitter.completeWithError(new OpenAITokenReachedException("超出模型token限制，建议减少组件数量后重新生成"));
                break;
            case CONTENT_FILTER:
                emitter.completeWithError(new OpenAIContentFilterException("输入内容违规，请输入修正输入内容"));
                break;
            case TOOL_EXECUTION:
                emitter.completeWithError(new OpenAIToolExecutionException("触发工具调用"));
                break;
            case OTHER:
                emitter.completeWithError(new OpenAIOtherException("网络错误或模型异常等错误，建议重试"));
                break;
            case STOP:
                modelGenerateStop(widgets, sessionId, emitter, docWidgets);
                break;
        }
    }

    /**
     * Every event wraps the payload and its DocSendType code in a DocResultBean and carries a
     * random UUID as the event id.
     */
    private void sendContent(SseEmitter emitter, String content, int type) throws IOException {
        emitter.send(
                SseEmitter.event()
                        .data(new DocResultBean(content, type))
                        .id(UUID.randomUUID().toString())
        );
    }

    /**
     * Retries the timed offer until it succeeds; with the unbounded queue built in aiDocGenerate
     * the first offer is accepted, so the loop only waits if a bounded queue is passed.
     */
    private void produce(LinkedBlockingQueue<String> blockingQueue, String element) throws InterruptedException {
        while (!blockingQueue.offer(element, 1000, TimeUnit.MILLISECONDS)) ;
    }

    /**
     * Runs on the parse thread. It loops while finished is unset or the queue still has items, so
     * tokens that arrive just before finished is set are still parsed; the one-second poll lets it
     * re-check the flag while the queue is empty. Afterwards any open list and pending table rows
     * are flushed, and any exception is wrapped so DocParseThread records it.
     */
    private void consume(LinkedBlockingQueue<String> blockingQueue, Map<String, WidgetBean> widgets,
                         Map<String, WidgetBean> fields, AtomicBoolean finished, SseEmitter emitter,
                         Map<String, DocWidgetBean> docWidgets) {
        StringBuilder content = new StringBuilder();
        //判断列表内容的层次index，会随着解析的内容发生更改
        Deque<DocContentBean> listStack = new ArrayDeque<>();
        // Rows of the Markdown table being read; they are held back until a non-table line, a rule
        // or the end of the stream triggers generateTable.
        List<List<String>> tableData = new ArrayList<>();
        // The indent unit in spaces, taken from the first indented list item and kept for the rest
        // of the document; 0 means no unit is known yet.
        AtomicInteger nestedIndex = new AtomicInteger(0);
        // Starts as an empty Paragraph, so handleListNesting does no collapsing until a list has
        // been created.
        AtomicReference<DocContentBean> currentElement = new AtomicReference<>();
        currentElement.set(new Paragraph());

        // Widget ids already embedded in this document; each widget is embedded once, and later
        // mentions become bold names.
        Set<String> usedWidgets = new HashSet<>();

        try {
            while (!finished.get() || !blockingQueue.isEmpty()) {
                String element = blockingQueue.poll(1000, TimeUnit.MILLISECONDS);
                if (element != null) {
                    parseDoc(element, widgets, fields, content, nestedIndex,
                            currentElement, listStack, tableData, emitter, usedWidgets, docWidgets);
                }
            }
            // 清理剩余的列表元素
            clearListElement(listStack, emitter);
            //生成表格
            generateTable(tableData, widgets, fields, usedWidgets, docWidgets, emitter);
        } catch (Exception ex) {
            FineLoggerFactory.getLogger().error("[AIGeneral] parse generated doc failed.", ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Appends the token to the buffer and consumes complete lines only; the text after the last
     * newline waits for later tokens. Each non-blank line is classified in a fixed order: image
     * (dropped), table row, rule, numbered item, dash item, heading, paragraph. The order matters:
     * "---" also fits the dash-item pattern and is only treated as a divider because the rule
     * check comes first.
     */
    public void parseDoc(String text, Map<String, WidgetBean> widgets, Map<String, WidgetBean> fields,
                         StringBuilder content, AtomicInteger nestedIndex,
                         AtomicReference<DocContentBean> currentElement, Deque<DocContentBean> listStack,
                         List<List<String>> tableData, SseEmitter sseEmitter, Set<String> usedWidgets,
                         Map<String, DocWidgetBean> docWidgets) throws Exception {
        content.append(text);
        // Process the content line by line
        while (content.toString().contains("\n")) {
            int index = content.toString().indexOf("\n");
            //去除每行字符串末尾的空字符串
            String line = content.substring(0, index).replaceAll("\\s+$", "");
            if (!StringUtils.isBlank(line)) {
                // 计算缩进量
                int indent = calculateIndent(line);
                // Identify and handle different Markdown elements
                //在去除空格前首先标准化处理"**{" 这样的字符串
                String boldWidgetRegex = "\\*{2}(?=\\{)|(?<=})\\*{2}";
                // Removes "**" directly before "{" or directly after "}", so "**{widget:w1}**"
                // becomes "{widget:w1}" and processLine embeds it instead of reading a bold span
                // with the token as its text.
                line = line.replaceAll(boldWidgetRegex, "");
                // The trimmed copy is used for the image and table checks, so indented rows and
                // images still match.
                String tableLine = line.trim();
                //处理图片的正则表达式
                Pattern picturePattern = Pattern.compile("^!\\[.*\\]\\(.*\\)$");
                Matcher pictureMatcher = picturePattern.matcher(tableLine);
                // A line that is only an image, such as "![chart](x.png)", is dropped with no
                // output.
                if (pictureMatcher.matches()) {
                    content.delete(0, index + 1);
                    continue;
                }

                //处理表格的正则表达式
                Pattern tablePattern = Pattern.compile("^\\|\\s*(.*?)\\s*\\|$");
                Matcher tableMatcher = tablePattern.matcher(tableLine);
                // Table processing
                if (tableMatcher.matches()) {
                    clearListElement(listStack, sseEmitter);
                    // Separator rows such as "| --- | :-: |" are skipped and not stored as data.
                    if (tableLine.matches("^\\|(\\s*:?-+:?\\s*\\|)+$")) {
                        content.delete(0, index + 1);
                        continue;
                    }
                    //处理表格行数据
                    Pattern rowPattern = Pattern.compile("(?<=\\|)\\s*([^|]*?)\\s*(?=\\|)");
                    Matcher matcher = rowPattern.matcher(line);
                    //存储当前行字符内容
                    List<String> row = new ArrayList<>();
                    while (matcher.find()) {
                        String cell = matcher.group(1).trim();
                        row.add(cell);
                    }
                    if (!row.isEmpty()) {
                        //添加行数据
                        tableData.add(row);
                    }
                    content.delete(0, index + 1);
                    continue;
                }
                // Three or more "*" or "-" make a divider; the open list and any pending table are
                // sent first so both appear above it.
                if (line.matches("^[*-]{3,}$")) {
                    clearListElement(listStack, sseEmitter);
                    //匹配到表格结束
                    generateTable(tableData, widgets, fields, usedWidgets, docWidgets, sseEmitter);
                    Divider divider = new Divider();
                    sendContent(sseEmitter, ConversationMapper.write(divider), DocSendType.REPORT.getCode());
                    content.delete(0, index + 1);
                    continue;
                }
                //处理有序列表
                Pattern orderedListPattern = Pattern.compile("^\\s*(\\d+)\\.\\s+(.*)$");
                Matcher orderedListMatcher = orderedListPattern.matcher(line);
                if (orderedListMatcher.matches()) {
                    generateTable(tableData, widgets, fields, usedWidgets, docWidgets, sseEmitter);
                    String listContent = orderedListMatcher.group(2);
                    ListItem listItem = createListItemElement();
                    processLine(listContent, listItem.getContent(), widgets, fields,
                            usedWidgets, docWidgets, false);
                    // Type 1 requests an ordered list, 0 an unordered one; the type only matters
                    // if handleListNesting has to create a new list.
                    handleListNesting(listItem, indent, 1,
                            nestedIndex, currentElement, listStack);
                    content.delete(0, index + 1);
                    continue;
                }
                //处理无序列表
                Pattern unorderedListPattern = Pattern.compile("^\\s*-\\s*(.*)$");
                Matcher unorderedListMatcher = unorderedListPattern.matcher(line);
                if (unorderedListMatcher.matches()) {
                    generateTable(tableData, widgets, fields, usedWidgets, docWidgets, sseEmitter);
                    String listContent = unorderedListMatcher.group(1);
                    ListItem listItem = createListItemElement();
                    processLine(listContent, listItem.getContent(), widgets, fields,
                            usedWidgets, docWidgets, false);
                    handleListNesting(listItem, indent, 0, nestedIndex, currentElement, listStack);
                    content.delete(0, index + 1);
                    continue;
                }
                //处理标题
                if (line.startsWith("#")) {
                    generateTable(tableData, widgets, fields, usedWidgets, docWidgets, sseEmitter);
                    int level = 0;
                    while (level < line.length() && line.charAt(level) == '#') {
                        level++;
                    }
                    clearListElement(listStack, sseEmitter);
                    HeadingAttr attr = new HeadingAttr();
                    attr.setLevel(level);
                    attr.setIndent(0);
                    attr.setBackground(null);
                    attr.setAlign(level == 1 ? "center" : "left");
                    List<DocContentBean> docContentBeans = new ArrayList<>();
                    String headingText = line.substring(level).trim();
                    // Passing true makes processLine put a widget's key as plain text before its
                    // embed, so the heading keeps readable text.
                    processLine(headingText, docContentBeans, widgets, fields, usedWidgets, docWidgets, true);
                    Heading heading = new Heading();
                    heading.setAttrs(attr);
                    heading.setContent(docContentBeans);
                    sendContent(sseEmitter, ConversationMapper.write(heading), DocSendType.REPORT.getCode());
                    content.delete(0, index + 1);
                    continue;
                }

                // Any other line is a paragraph: the open list and pending table are sent first,
                // and the paragraph goes out at once as its own element.
                clearListElement(listStack, sseEmitter);
                generateTable(tableData, widgets, fields, usedWidgets, docWidgets, sseEmitter);
                // 段落 默认文本内容处理
                List<DocContentBean> docContentBeans = new ArrayList<>();
                Paragraph paragraph = createParagraph(docContentBeans);
                currentElement.set(paragraph);
                processLine(line, docContentBeans, widgets, fields, usedWidgets, docWidgets, false);
                // The paragraph placed in currentElement just above is what gets serialized here.
                sendContent(sseEmitter, ConversationMapper.write(currentElement), DocSendType.REPORT.getCode());
                content.delete(0, index + 1);
            } else {
                // Blank lines are dropped without flushing, so a blank line between items or rows
                // does not split a list or table.
                content.delete(0, index + 1);
            }
        }
    }

    /**
     * The list passed in becomes the paragraph's content as is, so runs that processLine adds
     * afterwards show up in the paragraph.
     */
    private Paragraph createParagraph(List<DocContentBean> docContentBeans) {
        Paragraph paragraph = new Paragraph();
        ParagraphAttr paragraphAttr = new ParagraphAttr();
        paragraphAttr.setIndent(0);
        paragraphAttr.setBackground(null);
        paragraphAttr.setAlign("left");
        paragraph.setAttrs(paragraphAttr);
        paragraph.setContent(docContentBeans);
        return paragraph;
    }

    /**
     * Does nothing when no rows are pending, so every block type can call it unconditionally. The
     * column list has one width of 100 per cell of the first row, so a three-cell header gives
     * [100, 100, 100]; rows keep their own cell counts. The rows are cleared after sending so they
     * are not sent twice.
     */
    private void generateTable(List<List<String>> tableData, Map<String, WidgetBean> widgets,
                               Map<String, WidgetBean> fields, Set<String> usedWidgets,
                               Map<String, DocWidgetBean> docWidgets, SseEmitter sseEmitter) throws IOException {
        if (CollectionUtils.isEmpty(tableData)) {
            return;
        }
        Table table = new Table();
        TableAttr tableAttr = new TableAttr();
        List<Integer> cols = new ArrayList<>();
        int columnCount = tableData.get(0).size();
        for (int i = 0; i < columnCount; i++) {
            cols.add(100); // 每列宽度均为100
        }
        List<DocContentBean> rows = new ArrayList<>();

        //每一个行
        for (List<String> tableDatum : tableData) {
            TableRow row = createTableRow(tableDatum, widgets, fields, usedWidgets, docWidgets);
            rows.add(row);
        }
        tableAttr.setCols(cols);
        table.setAttrs(tableAttr);
        table.setContent(rows);
        sendContent(sseEmitter, ConversationMapper.write(table), DocSendType.REPORT.getCode());
        tableData.clear();
    }

    private TableRow createTableRow(List<String> rowData, Map<String, WidgetBean> widgets,
                                    Map<String, WidgetBean> fields, Set<String> usedWidgets,
                                    Map<String, DocWidgetBean> docWidgets) {
        TableRow tableRow = new TableRow();
        List<DocContentBean> cells = new ArrayList<>();

        //每一列参数
        for (String cellData : rowData) {
            cells.add(createTableCell(cellData, widgets, fields, usedWidgets, docWidgets));
        }
        tableRow.setContent(cells);
        return tableRow;
    }

    /**
     * Each cell holds one left-aligned paragraph spanning one row and one column. Its text goes
     * through processLine, so bold, italic and widget tokens work inside cells, and a widget
     * embedded in a cell counts as used for the document.
     */
    private TableCell createTableCell(String cellData, Map<String, WidgetBean> widgets,
                                      Map<String, WidgetBean> fields, Set<String> usedWidgets, Map<String, DocWidgetBean> docWidgets) {
        TableCell cell = new TableCell();
        TableCellAttr cellAttrs = new TableCellAttr();
        cellAttrs.setBackground(null);
        cellAttrs.setColspan(1.0);
        cellAttrs.setRowspan(1.0);
        cellAttrs.setVerticalAlign("top");
        cell.setAttrs(cellAttrs);
        List<DocContentBean> docContentBeans = new ArrayList<>();
        Paragraph paragraph = createParagraph(docContentBeans);
        processLine(cellData, docContentBeans, widgets, fields, usedWidgets, docWidgets, false);
        List<DocContentBean> contents = new ArrayList<>();
        contents.add(paragraph);
        cell.setContent(contents);
        return cell;
    }


    /**
     * The stack holds nested lists with the innermost on top. Each popped list is appended to the
     * content of the list beneath it, after that parent's items so far; the outermost is sent as a
     * single REPORT event. For the stack [inner, outer], inner is added to outer and then outer is
     * sent.
     */
    private void clearListElement(Deque<DocContentBean> listStack, SseEmitter sseEmitter) throws IOException {
        // 清理剩余的列表元素
        while (!listStack.isEmpty()) {
            int size = listStack.size();
            DocContentBean list = listStack.pop();
            if (size == 1) {
                sendContent(sseEmitter, ConversationMapper.write(list), DocSendType.REPORT.getCode());
            } else {
                //还存在于列表中
                DocContentBean parent = listStack.peek();
                if (parent instanceof UnorderedList) {
                    UnorderedList unOrder = (UnorderedList) parent;
                    unOrder.getContent().add(list);
                } else if (parent instanceof OrderedList) {
                    OrderedList order = (OrderedList) parent;
                    order.getContent().add(list);
                }
            }
        }
        listStack.clear();
    }

    /**
     * The same fixed title template is given to every data widget embed.
     */
    private String buildTitle() {
        return "${\"alt\":\"__widget_name_id__\",\"name\":\"组件名称\"}";
    }

    /**
     * Builds the JSON string stored as the embed's customField for a {field:...} token: {"field":
     * {...}} with the id, names and type from the caller and fixed size, enable and fieldGroupType
     * values.
     */
    private String buildCustomField(String id, String name, int type, String transferName, String displayName) {
        Map<String, Object> field = new HashMap<>();
        field.put("id", id);
        field.put("name", name);
        field.put("type", type);
        field.put("size", 0);
        field.put("enable", true);
        field.put("transferName", transferName);
        field.put("fieldGroupType", 0);
        field.put("displayName", displayName);
        Map<String, Object> map = new HashMap<>();
        map.put("field", field);
        return ConversationMapper.write(map);
    }

    /**
     * The level is ceil(indent / unit), with the unit set by the first indented item. With a unit
     * of 3, indents 3, 4 and 6 give levels 1, 2 and 2; before a unit exists every item is level 0.
     * Lists deeper than level + 1 are popped and attached to their parents. If the stack is no
     * deeper than the level, a new list of the item's type is pushed; otherwise the item joins the
     * top list whatever its type.
     */
    private void handleListNesting(ListItem listContent, int indent, int type,
                                   AtomicInteger nestedIndent, AtomicReference<DocContentBean> currentElement, Deque<DocContentBean> listStack) {
        if (nestedIndent.get() <= 0 && indent > 0) {
            nestedIndent.set(indent);
        }
        int level = nestedIndent.get() > 0 ? (int) Math.ceil(indent / (double) nestedIndent.get()) : 0;

        // 清理过多的列表层次
        while (!(currentElement.get() instanceof Paragraph) && listStack.size() > level + 1) {
            DocContentBean list = listStack.pop();
            currentElement.set(list);

            DocContentBean parent = listStack.peek();
            if (parent instanceof UnorderedList) {
                UnorderedList unOrder = (UnorderedList) parent;
                unOrder.getContent().add(list);
            } else if (parent instanceof OrderedList) {
                OrderedList order = (OrderedList) parent;
                order.getContent().add(list);
            }
        }

        DocContentBean parentList;
        if (listStack.size() <= level) {
            parentList = createListElement(type);
            currentElement.set(parentList);
            listStack.push(parentList);
        } else {
            parentList = listStack.peek();
        }

        if (parentList != null) {
            if (parentList instanceof UnorderedList) {
                UnorderedList unOrder = (UnorderedList) parentList;
                unOrder.getContent().add(listContent);
            } else if (parentList instanceof OrderedList) {
                OrderedList order = (OrderedList) parentList;
                order.getContent().add(listContent);
            }
        }
    }

    /**
     * The empty content list is what processLine fills when parseDoc passes listItem.getContent().
     */
    private ListItem createListItemElement() {
        ListItem listItem = new ListItem();
        ListItemAttr listItemAttr = new ListItemAttr();
        listItemAttr.setBackground(null);
        listItemAttr.setAlign("left");
        listItem.setAttrs(listItemAttr);

        List<DocContentBean> docContentBeans = new ArrayList<>();
        listItem.setContent(docContentBeans);
        return listItem;
    }

    /**
     * Type 0 gives an unordered list and any other value an ordered one; each starts with an
     * empty, mutable content list that handleListNesting and the flush code append to.
     */
    private DocContentBean createListElement(int type) {
        if (type == 0) {
            UnorderedList unOrderedList = new UnorderedList();
            UnorderedListAttr unorderedListAttr = new UnorderedListAttr();
            unorderedListAttr.setBackground(null);
            unOrderedList.setAttrs(unorderedListAttr);
            unOrderedList.setContent(new ArrayList<DocContentBean>());

            return unOrderedList;
        } else {
            OrderedList orderedList = new OrderedList();
            OrderedListAttr orderedListAttr = new OrderedListAttr();
            orderedListAttr.setBackground(null);
            orderedList.setAttrs(orderedListAttr);
            orderedList.setContent(new ArrayList<DocContentBean>());

            return orderedList;
        }
    }

    /**
     * Scans left to right, splitting the line into runs: "**x**" bold, "*x*" italic, "{kind:key}"
     * embed, and plain text up to the next marker. "Sales **rose** by *5%*" gives "Sales ", bold
     * "rose", " by ", italic "5%". An opener with no closer, or an empty span such as "****",
     * turns the rest of the line into plain text without the marker. usedFields lasts one call, so
     * a field embeds at most once per line or cell.
     */
    private void processLine(String line, List<DocContentBean> docContentBeans,
                             Map<String, WidgetBean> widgets, Map<String, WidgetBean> fields, Set<String> usedWidgets,
                             Map<String, DocWidgetBean> docWidgets, boolean heading) {
        int pos = 0;
        Set<String> usedFields = new HashSet<>();
        while (pos < line.length()) {
            if (line.startsWith("**", pos)) {
                pos += 2;
                int end = line.indexOf("**", pos);
                if (end > pos) {
                    if (StringUtils.isNotEmpty(line.substring(pos, end)))
                        docContentBeans.add(createBoldItem(line.substring(pos, end)));
                    pos = end + 2;
                } else {
                    if (StringUtils.isNotEmpty(line.substring(pos)))
                        docContentBeans.add(createNormalText(line.substring(pos)));
                    pos = line.length();
                }
            } else if (line.startsWith("*", pos) && !line.startsWith("**", pos)) {
                pos += 1;
                int end = line.indexOf("*", pos);
                if (end > pos) {
                    if (StringUtils.isNotEmpty(line.substring(pos, end)))
                        docContentBeans.add(createItalicItem(line.substring(pos, end)));

                    pos = end + 1;
                } else {
                    if (StringUtils.isNotEmpty(line.substring(pos)))
                        docContentBeans.add(createNormalText(line.substring(pos)));
                    pos = line.length();
                }
            } else if (line.startsWith("{", pos)) {
                pos += 1;
                int end = line.indexOf("}", pos);
                if (end > pos) {
                    EmbedEntry embedEntry = new EmbedEntry();
                    EmbedEntryAttr embedEntryAttr = new EmbedEntryAttr();
                    String widgetText = line.substring(pos, end);
                    // Only exactly two parts count: "{widget:w1}" gives kind widget and key w1,
                    // "{x:y}" becomes plain "x:y", and "{a:b:c}" or "{abc}" becomes bold text.
                    String[] items = widgetText.split(":");
                    String widgetName = null;
                    Text fieldText = null;
                    if (items.length == 2) {
                        widgetName = items[1];
                        if (items[0].equals("widget")) {
                            WidgetBean widgetBean = widgets.get(widgetName);
                            // The first mention of a known widget fills the embed attributes and
                            // registers a DocDataWidgetBean under its wid; an unknown key or a
                            // repeat anywhere in the document is written as the bold key.
                            if (widgetBean != null && !usedWidgets.contains(widgetBean.getWid())) {
                                updateEmbedEntryAttr(embedEntryAttr, widgetBean.getName(),
                                        widgetBean.getWid(), widgetBean.getWid(), 0, 1, "expand");
                                DocDataWidgetBean docDataWidgetBean = createDocDataWidgetBean(widgetBean);
                                docWidgets.put(widgetBean.getWid(), docDataWidgetBean);
                                usedWidgets.add(widgetBean.getWid());
                            } else {
                                docContentBeans.add(createBoldItem(widgetName));
                            }
                        } else if (items[0].equals("field")) {
                            WidgetBean widgetBean = fields.get(widgetName);
                            if (widgetBean != null) {
                                // The first mention of a field in this line makes a bold "key："
                                // label and an embed of the widget's first dimension, registering
                                // the whole synthetic widget under that dimension's field id.
                                // buildTableWidgetBean sets dimension names to "", so the name
                                // values in customField come out empty for these widgets.
                                if (!usedFields.contains(widgetName)) {
                                    usedFields.add(widgetName);
                                    fieldText = createBoldItem(widgetName + "：");
                                    Map<String, WidgetDimensionBean> widgetDimensionBeanMap = ((TableWidgetBean) widgetBean).getDimensions();
                                    List<WidgetDimensionBean> values = new ArrayList<>(widgetDimensionBeanMap.values());
                                    WidgetDimensionBean dimensionBean = values.get(0);
                                    String customField = buildCustomField(dimensionBean.getFieldId(), dimensionBean.getName(),
                                            32, dimensionBean.getName(), dimensionBean.getName());
                                    updateEmbedEntryAttr(embedEntryAttr, "", dimensionBean.getFieldId(),
                                            customField, 2, -1, "shrink");
                                    DocInnerWidgetBean docInnerWidgetBean = createDocInnerWidgetBean(widgetBean);
                                    docWidgets.put(dimensionBean.getFieldId(), docInnerWidgetBean);
                                } else {
                                    docContentBeans.add(createBoldItem(widgetName));
                                }
                            } else {
                                docContentBeans.add(createBoldItem(widgetName));
                            }
                        } else {
                            docContentBeans.add(createNormalText(widgetText));
                        }
                    } else {
                        docContentBeans.add(createBoldItem(widgetText));
                    }
                    // A set appId shows that a widget or field was resolved. Headings get the key
                    // as plain text before the embed, other lines put a field's bold label first,
                    // and widget embeds outside headings have no label.
                    if (embedEntryAttr.getAppId() != null) {
                        if (heading)
                            docContentBeans.add(createNormalText(widgetName));
                        else if (fieldText != null) {
                            docContentBeans.add(fieldText);
                        }
                        embedEntry.setAttrs(embedEntryAttr);
                        docContentBeans.add(embedEntry);
                    }

                    pos = end + 1;
                } else {
                    if (StringUtils.isNotEmpty(line.substring(pos)))
                        docContentBeans.add(createNormalText(line.substring(pos)));
                    pos = line.length();
                }
            } else {
                // Plain text runs up to the nearest marker; -1 means none remains and the rest of
                // the line is one text run.
                int nextPos = getNextPos(line, pos);
                if (nextPos == -1) {
                    if (StringUtils.isNotEmpty(line.substring(pos)))
                        docContentBeans.add(createNormalText(line.substring(pos)));
                    pos = line.length();
                } else {
                    if (StringUtils.isNotEmpty(line.substring(pos, nextPos)))
                        docContentBeans.add(createNormalText(line.substring(pos, nextPos)));
                    pos = nextPos;
                }
            }
        }
    }

    /**
     * Shared embed setup with a fixed height of 380, an empty entry id and the title shown;
     * callers supply the name, app id, custom field, embed type, width and mode.
     */
    private void updateEmbedEntryAttr(EmbedEntryAttr embedEntryAttr, String name, String appId,
                                      String customField, int embedType, int width, String mode) {
        embedEntryAttr.setName(name);
        embedEntryAttr.setBackground(null);
        embedEntryAttr.setAppId(appId);
        embedEntryAttr.setEntryId("");
        embedEntryAttr.setCustomField(customField);
        embedEntryAttr.setEmbedType(embedType);
        embedEntryAttr.setHeight(380.0);
        embedEntryAttr.setWidth(width);
        embedEntryAttr.setMode(mode);
        embedEntryAttr.setShowTitle(true);
    }

    /**
     * Wraps the whole widget bean, so the synthetic field widget is sent to the client inside
     * DOC_WIDGETS.
     */
    @NotNull
    private DocInnerWidgetBean createDocInnerWidgetBean(WidgetBean widgetBean) {
        DocInnerWidgetBean docInnerWidgetBean = new DocInnerWidgetBean();
        docInnerWidgetBean.setWidgetBean(widgetBean);
        return docInnerWidgetBean;
    }

    /**
     * References the real widget only by id, with the time it was added and the shared title
     * template.
     */
    @NotNull
    private DocDataWidgetBean createDocDataWidgetBean(WidgetBean widgetBean) {
        DocDataWidgetBean docDataWidgetBean = new DocDataWidgetBean();
        docDataWidgetBean.setRealWidgetId(widgetBean.getWid());
        docDataWidgetBean.setAddTime(System.currentTimeMillis());
        docDataWidgetBean.setTitle(buildTitle());
        docDataWidgetBean.setShowTitle(true);
        return docDataWidgetBean;
    }

    @NotNull
    private Text createNormalText(String text) {
        Text textItem = new Text();
        textItem.setText(text);
        return textItem;
    }

    @NotNull
    private Text createItalicItem(String text) {
        // Widget tokens inside italic text are shown by key instead of embedded.
        text = replaceWidgetSignal(text);
        Text textItem = new Text();
        textItem.setText(text);
        ItalicMark mark = new ItalicMark();
        textItem.setMarks(Collections.singletonList(mark));
        return textItem;
    }

    @NotNull
    private Text createBoldItem(String text) {
        // Widget tokens inside bold text are shown by key instead of embedded.
        text = replaceWidgetSignal(text);
        Text textItem = new Text();
        BoldMark mark = new BoldMark();
        textItem.setMarks(Collections.singletonList(mark));
        textItem.setText(text);
        return textItem;
    }

    /**
     * Replaces widget and field tokens with their key: "Top {widget:by_region} view" becomes "Top
     * by_region view". Tokens of other kinds keep their braces, and for "{widget:a:b}" only "a" is
     * kept.
     */
    private String replaceWidgetSignal(String text) {
        Pattern pattern = Pattern.compile("\\{([^}]+)}");
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            String widgetText = matcher.group(1);
            String[] items = widgetText.split(":");
            if (items.length > 1 && (items[0].equals("widget") || items[0].equals("field"))) {
                String replaceText = "{" + widgetText + "}";
                text = text.replace(replaceText, items[1]);
            }
        }
        return text;
    }

    /**
     * Returns the smallest index of "**", "*" or "{" at or after pos, or -1 if none is found; for
     * "abc *d" from 0 it returns 4.
     */
    private int getNextPos(String line, int pos) {
        int nextBold = line.indexOf("**", pos);
        int nextItalic = line.indexOf("*", pos);
        int nextCustom = line.indexOf("{", pos);
        int nextPos = -1;
        if (nextBold != -1 && nextItalic != -1 && nextCustom != -1) {
            nextPos = Math.min(Math.min(nextBold, nextItalic), nextCustom);
        } else if (nextBold != -1 && nextItalic != -1) {
            nextPos = Math.min(nextBold, nextItalic);
        } else if (nextBold != -1 && nextCustom != -1) {
            nextPos = Math.min(nextBold, nextCustom);
        } else if (nextItalic != -1 && nextCustom != -1) {
            nextPos = Math.min(nextItalic, nextCustom);
        } else if (nextBold != -1) {
            nextPos = nextBold;
        } else if (nextItalic != -1) {
            nextPos = nextItalic;
        } else if (nextCustom != -1) {
            nextPos = nextCustom;
        }
        return nextPos;
    }

    /**
     * Counts leading spaces only; a tab ends the count, so tab-indented items are treated as level
     * 0.
     */
    private int calculateIndent(String line) {
        int indent = 0;
        while (indent < line.length() && line.charAt(indent) == ' ') {
            indent++;
        }
        return indent;
    }

    /**
     * A named thread that stores any RuntimeException escaping its task in failure instead of
     * letting it reach the uncaught-exception handler. consume wraps its errors in
     * RuntimeException, so parse failures land here, and modelStreamCompleteHandle reads the field
     * after join.
     */
    private static class DocParseThread extends Thread {
        private static final String PREFIX = "ai-doc-parse-";
        private static final String SUFFIX = "-thread";
        private static final String LINK = "-";


        private volatile Throwable failure;

        public DocParseThread(Runnable target, String name) {
            super(target);
            setName(buildName(name));
        }

        @Override
        public void run() {
            try {
                super.run();
            } catch (RuntimeException e) {
                failure = e;
            }
        }

        /**
         * For example "ai-doc-parse-<millis>-<sessionId>-thread"; the time keeps names distinct
         * across runs of the same session.
         */
        private static String buildName(String name) {
            return PREFIX + System.currentTimeMillis() + LINK + name + SUFFIX;
        }
    }

    /**
     * Looked up from the StableManager context on every call and not cached.
     */
    private FineWidgetExecutorService getWidgetExecutorService() {
        return StableManager.getContext().getServiceBean(FineWidgetExecutorService.class);
    }

    private FineDashBoardService getDashBoardService() {
        return StableManager.getContext().getServiceBean(FineDashBoardService.class);
    }

    /**
     * Builds a one-field table widget from the template given by
     * DocFieldGroupTableWidgetBeanConstructor. It points the widget at the field's table and
     * rewrites the measures, dimensions, dimension groups and measure tables so each refers to the
     * field id. Returns null when FineFieldToTableHelper finds no table for the field.
     */
    private TableWidgetBean buildTableWidgetBean(String subjectId, String fieldId, String userId) {
        Optional<String> tableNameOptional = FineFieldToTableHelper.getTableNameOptional(fieldId);
        if (tableNameOptional.isPresent()) {
            List<String> tableNames = Collections.singletonList(tableNameOptional.get());
            TableWidgetBean tableWidgetBean = ConversationContext.getBean(DocFieldGroupTableWidgetBeanConstructor.class).construct();
            tableWidgetBean.setTimeStamp(System.currentTimeMillis());
            tableWidgetBean.getTableSource().setTableNames(tableNames);
            List<WidgetBeanField> measures = tableWidgetBean.getNewFields();
            for (WidgetBeanField widgetBeanField : measures) {
                widgetBeanField.setId(fieldId);
                // Walks down nested cal maps, replacing measuresValues with a cal map's values,
                // until it reaches a level that contains a value with no cal; the sort settings
                // below are applied at that level.
                Collection<FieldGroupMeasuresValue> measuresValues = widgetBeanField.getGroup().values();
                boolean find = false;
                while (!find) {
                    for (FieldGroupMeasuresValue fieldGroupMeasuresValue : measuresValues) {
                        if (fieldGroupMeasuresValue.getCal() == null) {
                            find = true;
                        } else {
                            measuresValues = fieldGroupMeasuresValue.getCal().values();
                        }
                    }
                }
                // The template's sorts at that level are DimensionTargetSortBean; each is given
                // this field as its target and type 0.
                for (FieldGroupMeasuresValue fieldGroupMeasuresValue : measuresValues) {
                    ((DimensionTargetSortBean) fieldGroupMeasuresValue.getSort()).setSortTarget(fieldId);
                    ((DimensionTargetSortBean) fieldGroupMeasuresValue.getSort()).setType(0);
                }
            }
            // Every dimension is retargeted to the field with an empty name, which is why
            // buildCustomField later gets empty names for field embeds.
            Map<String, WidgetDimensionBean> dimensions = tableWidgetBean.getDimensions();
            for (Map.Entry<String, WidgetDimensionBean> entry : dimensions.entrySet()) {
                WidgetDimensionBean widgetDimensionBean = entry.getValue();
                widgetDimensionBean.setFieldId(fieldId);
                widgetDimensionBean.setName("");
            }
            // All dimension groups collapse into one entry under fieldId + "_3_0" ("f1" gives
            // "f1_3_0"), holding the last group iterated, relabelled with that key.
            Map<String, DimensionGroupIdBean> dimensionGroups = tableWidgetBean.getDimensionGroups();
            String newKey = fieldId + "_3_0";
            DimensionGroupIdBean dimensionGroupIdBean = null;
            for (Map.Entry<String, DimensionGroupIdBean> entry : dimensionGroups.entrySet()) {
                dimensionGroupIdBean = entry.getValue();
                dimensionGroupIdBean.setGroup(newKey);
            }
            dimensionGroups.clear();
            dimensionGroups.put(newKey, dimensionGroupIdBean);
            WidgetQueryInfoBean queryInfo = tableWidgetBean.getQueryInfo();
            queryInfo.setUserId(userId);
            queryInfo.setSubjectId(subjectId);
            queryInfo.setUserId(userId);
            // The measure-table entries are replaced by a single one keyed by the field id,
            // covering the field's table with engine type "spider".
            Map<String, MeasureTableBean> measureTableBeanMap = queryInfo.getMeasureTables();
            measureTableBeanMap.clear();
            MeasureTableBean measureTableBean = new MeasureTableBean();
            measureTableBean.setMeasureId(fieldId);
            measureTableBean.setTables(new HashSet<>(tableNames));
            measureTableBean.setEngineType("spider");
            measureTableBeanMap.put(fieldId, measureTableBean);
            return tableWidgetBean;
        }
        return null;
    }

    /**
     * Loads the subject's measures, using the first response entry, indexes them by id and
     * rebuilds the widget's field list. Each dimension whose field id is a known measure becomes a
     * field; the widget's own measures not yet added follow. It also resets the widget's
     * parameters to the subject's parameter measures. Returns null when the measure service gives
     * no response.
     */
    private List<WidgetBeanField> createNewFields(TableWidgetBean widgetBean, String subjectId,
                                                  UserAuthority userAuthority) throws FineEngineException {
        FineMeasureService measureService = StableManager.getContext().getServiceBean(FineMeasureService.class);
        SubjectIdsRequestBean requestBean = new SubjectIdsRequestBean();
        requestBean.setSubjectIds(Collections.singletonList(subjectId));
        Map<String, MeasureCollectionResponseBean> responseBeanMap = measureService.getMeasureBySubject(requestBean, userAuthority);
        if (responseBeanMap != null && !responseBeanMap.isEmpty()) {
            List<MeasureFullConfigBean> responseBean =
                    responseBeanMap.values().stream().findFirst().get().getMeasureList();
            Map<String, MeasureBean> measuresMap = new HashMap<>();
            responseBean.forEach(measureBean ->
                    measuresMap.put(measureBean.getMeasureValue().getValue().getId(), measureBean.getMeasureValue().getValue()));
            List<WidgetBeanField> newFields = new ArrayList<>();
            Set<String> addedNewFields = new HashSet<>();
            List<String> dimensionFields = widgetBean.getDimensions().values().stream()
                    .map(WidgetDimensionBean::getFieldId).collect(Collectors.toList());
            widgetBean.getDimensions().values().forEach(dimension -> {
                String fieldId = dimension.getFieldId();
                MeasureBean measureBean = measuresMap.get(fieldId);
                if (measureBean != null) {
                    // The group map nests the summary type over the calculation type: group type 2
                    // and calculation 0 give {"summary_2": {cal: {"cal_0": {}}}}.
                    Map<String, FieldGroupMeasuresValue> groupMap = new HashMap<>();
                    int summaryType = dimension.getGroup().getType();
                    String measureKey = "summary" + "_" + summaryType;
                    FieldGroupMeasuresValue measuresValue = new FieldGroupMeasuresValue();
                    Map<String, FieldGroupMeasuresValue> calMap = new HashMap<>();
                    int calculationType = dimension.getCalculation().getType();
                    String calculationKey = "cal" + "_" + calculationType;
                    FieldGroupMeasuresValue calValue = new FieldGroupMeasuresValue();
                    calMap.put(calculationKey, calValue);
                    measuresValue.setCal(calMap);
                    groupMap.put(measureKey, measuresValue);
                    if (measureBean instanceof AbstractMeasureBean) {
                        AbstractMeasureBean calMeasureBean = (AbstractMeasureBean) measureBean;
                        if (calMeasureBean.getTargetIds() != null) {
                            // Target measures go in first, skipping ids already added or present
                            // as dimension fields, so a calculated measure's inputs are listed
                            // before it.
                            for (String targetId : calMeasureBean.getTargetIds()) {
                                if (measuresMap.containsKey(targetId) &&
                                        !addedNewFields.contains(targetId) &&
                                        !dimensionFields.contains(targetId)) {
                                    addedNewFields.add(targetId);
                                    newFields.add(createNewField(measuresMap.get(targetId)));
                                }
                            }
                        }
                        WidgetBeanField newField = createNewField(calMeasureBean);
                        newField.setGroup(groupMap);
                        newField.setSort(dimension.getSort());
                        //防止新字段与上面的添加的指定重复
                        if (!addedNewFields.contains(newField.getId())) {
                            newFields.add(newField);
                            addedNewFields.add(newField.getId());
                        }
                    } else if (measureBean.getClass().getSimpleName().contains("BIBusinessModelMeasureBean")) {
                        BIBusinessModelMeasureBean biBusinessModelMeasureBean = (BIBusinessModelMeasureBean) measureBean;
                        WidgetBeanField newField = new WidgetBeanField();
                        newField.setId(dimension.getFieldId());
                        newField.setSort(dimension.getSort());
                        newField.setType(biBusinessModelMeasureBean.getType());
                        newField.setName(biBusinessModelMeasureBean.getName());
                        newFields.add(newField);
                        addedNewFields.add(newField.getId());
                    }
                }
            });
            // The widget's existing measures are added with their own group and filter unless a
            // field with that id is already in the list.
            widgetBean.getWidgetMeasures().forEach(measure -> {
                if (!addedNewFields.contains(measure.getId())) {
                    WidgetBeanField widgetBeanField = new WidgetBeanField();
                    widgetBeanField.setId(measure.getId());
                    widgetBeanField.setGroup(measure.getGroup());
                    widgetBeanField.setDetailFilter(measure.getDetailFilter());
                    newFields.add(widgetBeanField);
                }
            });

            // The parameter list is replaced rather than added to, then filled with every
            // parameter measure defined for the subject.
            List<WidgetParameterBean> parameterBeans = new ArrayList<>();
            widgetBean.setWidgetParameters(parameterBeans);
            measuresMap.values().forEach(measureBean -> {
                if (measureBean instanceof ParameterMeasureBean) {
                    ParameterMeasureBean parameterMeasureBean = (ParameterMeasureBean) measureBean;
                    WidgetParameterBean widgetParameterBean = new WidgetParameterBean();
                    widgetParameterBean.setId(parameterMeasureBean.getId());
                    widgetParameterBean.setName(parameterMeasureBean.getName());
                    widgetParameterBean.setType(parameterMeasureBean.getType());
                    widgetParameterBean.setDefaultParaVal(parameterMeasureBean.getDefaultParaVal());
                    widgetBean.getWidgetParameters().add(widgetParameterBean);
                }
            });
            return newFields;
        }
        return null;
    }

    /**
     * Copies the full measure definition for AbstractMeasureBean and only id, type and name for
     * the business-model type; any other measure type yields an empty WidgetBeanField.
     */
    private WidgetBeanField createNewField(MeasureBean measureBean) {
        WidgetBeanField newField = new WidgetBeanField();
        if (measureBean instanceof AbstractMeasureBean) {
            AbstractMeasureBean calMeasureBean = (AbstractMeasureBean) measureBean;
            newField.setId(calMeasureBean.getId());
            newField.setType(calMeasureBean.getType());
            newField.setCalculate(calMeasureBean.getCalculate());
            newField.setCopied(calMeasureBean.isCopied());
            newField.setName(calMeasureBean.getName());
            newField.setTransferName(calMeasureBean.getTransferName());
            newField.setTargetIds(calMeasureBean.getTargetIds());
            newField.setSource(calMeasureBean.getSource());
            newField.setFilter(calMeasureBean.getFilter());
            newField.setDrillDir(calMeasureBean.getDrillDir());
            newField.setDrilled(calMeasureBean.isDrilled());
            newField.setDrillName(calMeasureBean.getDrillName());
            newField.setGeoType(calMeasureBean.getGeoType());
            newField.setGeo(calMeasureBean.getGeo());
            newField.setRemark(calMeasureBean.getRemark());
        } else if (measureBean.getClass().getSimpleName().contains("BIBusinessModelMeasureBean")) {
            BIBusinessModelMeasureBean biBusinessModelMeasureBean = (BIBusinessModelMeasureBean) measureBean;
            newField.setId(biBusinessModelMeasureBean.getId());
            newField.setType(biBusinessModelMeasureBean.getType());
            newField.setName(biBusinessModelMeasureBean.getName());
        }
        return newField;
    }

    /**
     * A new AiServices proxy is built on each call from the streaming and plain models that LLM
     * returns at that moment; the TokenStream methods of DocBuildAssistant use the streaming one.
     */
    private static DocBuildAssistant getAssistant() {
        return AiServices.builder(DocBuildAssistant.class)
                .streamingChatLanguageModel(LLM.getStreamingLLM())
                .chatLanguageModel(LLM.getLLM())
                .build();
    }


}
