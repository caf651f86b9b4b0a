/*
 * Runs the chat-side operations on an existing conversation session. Each public method first
 * looks the session up by id and throws AISessionNotExistException when it is absent, then works
 * on a history round chosen by query id or on the last round. Chart edits (chart type change,
 * intention change, table sorting, paging) are recomputed through ConversationCalculationService
 * or change the stored widget in place, so later calls on the same round see the new intention,
 * widget, sort or page. The two save paths run inside executeEventWithEditSession: they add the
 * session's widgets to its subject through platform services fetched from StableManager, may lay
 * them out in a new dashboard report, and then copy the subject into a folder, returning the
 * copy's id.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.burger.api.bean.configuration.item.ItemIdsBean;
import com.solberix.burger.api.request.configuration.subject.SubjectCopyRequestBean;
import com.solberix.burger.api.response.configuration.report.ReportIndexBean;
import com.solberix.burger.api.response.configuration.report.WidgetIndexBean;
import com.solberix.burger.api.response.configuration.subject.SimpleSubjectBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIResult;
import com.solberix.common.api.service.conf.FineReportIndexService;
import com.solberix.common.api.service.conf.FineSubjectModifyService;
import com.solberix.common.api.service.conf.FineWidgetIndexService;
import com.solberix.common.exception.FineEngineException;
import com.solberix.dashboard.api.bean.report.ReportBean;
import com.solberix.dashboard.api.bean.report.widget.ReportDataWidgetBean;
import com.solberix.dashboard.api.bean.report.widget.ReportWidgetBean;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.detail.DetailWidgetBean;
import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.bean.widget.dimension.sort.AbstractDimensionSortBean;
import com.solberix.dashboard.api.bean.widget.dimension.sort.DimensionTargetSortBean;
import com.solberix.dashboard.api.bean.widget.field.FieldGroupMeasuresValue;
import com.solberix.dashboard.api.bean.widget.field.WidgetBeanField;
import com.solberix.dashboard.api.bean.widget.field.WidgetMeasureBean;
import com.solberix.dashboard.api.bean.widget.link.DimensionGroupIdBean;
import com.solberix.dashboard.api.bean.widget.mobileconfig.MobileWidgetConfig;
import com.solberix.dashboard.api.bean.widget.style.Bounds;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.api.request.report.ReportAddRequestBean;
import com.solberix.dashboard.api.request.widget.WidgetAddRequestBean;
import com.solberix.dashboard.api.service.FineDashBoardService;
import com.solberix.dashboard.impl.service.export.check.helper.DimensionAndTargetHelper;
import com.solberix.dashboard.utils.MeasureUtils;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dashboard.construct.DashboardConstructor;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.dto.chat.SortTableRequestDTO;
import com.solberix.plugin.conversation.dto.chat.SortTableResultDTO;
import com.solberix.plugin.conversation.dto.session.SessionQueryDTO;
import com.solberix.plugin.conversation.exception.session.AISessionNotExistException;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.service.ChatOperationService;
import com.solberix.plugin.conversation.service.ConversationCalculationService;
import com.solberix.plugin.conversation.service.ConversationSessionSubjectService;
import com.solberix.plugin.conversation.session.ConversationSubjectSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionManager;
import com.solberix.plugin.conversation.session.FineConversationSessionHistoryRound;
import com.solberix.plugin.conversation.session.FineConversationSubjectSession;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.service.StableManager;
import com.fr.stable.StringUtils;
import lombok.Data;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stateless apart from the four collaborators below; all per-chat state lives in the
 * ConversationSubjectSession objects held by the session manager.
 */
@AutoBind
public class FineChatOperationService implements ChatOperationService {
    /**
     * Resolved once when the instance is built; every public method starts with a lookup here,
     * keyed by the chat session id.
     */
    private final ConversationSubjectSessionManager subjectSessionManager = ConversationContext.getBean(ConversationSubjectSessionManager.class);
    /**
     * Produces the resolved chart DTO for an intention and the preview data for a widget; every
     * chart-changing path goes through it.
     */
    private final ConversationCalculationService conversationCalculationService = ConversationContext.getBean(ConversationCalculationService.class);
    private final ConversationSessionSubjectService conversationSessionSubjectService = ConversationContext.getBean(ConversationSessionSubjectService.class);
    /**
     * Supplies the blank ReportBean that saveAsReport fills with laid-out widgets.
     */
    private final DashboardConstructor dashboardConstructor = ConversationContext.getBean(DashboardConstructor.class);

    @Override
    public AIResolvedChartDTO changeChartType(ChartType chartType, String chatSessionId, String queryId, UserAuthority userAuthority, IntentionStatus intentionStatus) {
        // A missing session is an AISessionNotExistException, while a missing round below is a
        // plain RuntimeException carrying the query id.
        ConversationSubjectSession conversationSubjectSession = subjectSessionManager.getSession(chatSessionId).orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        ConversationSubjectSession.HistoryRound historyRound = conversationSubjectSession.getHistoryRoundByQueryId(queryId).orElseThrow(() -> new RuntimeException("history round of " + queryId + " not found"));
        // Only the round's first intention is re-resolved, so a round holding several intentions
        // keeps just the recomputed one after the reset below.
        Intention intention = historyRound.getIntentionList().get(0);
        // The same intention and the round's model id and query text are resolved again, with the
        // requested chart type passed in and the four nullable arguments left null.
        AIResolvedChartDTO aiResolvedChartDTO = conversationCalculationService.getAiResolvedChartDTO(intentionStatus, intention, conversationSubjectSession, historyRound.getModelId(), null, null, null, null, chartType, userAuthority, historyRound.getQuery().getQuery(), true);
        ((FineConversationSessionHistoryRound) historyRound).resetIntentionAndWidgetBeanList(aiResolvedChartDTO.getOriginIntention(), aiResolvedChartDTO.getWidgetBean());
        // The stored round now carries the resolved intention and widget, so a later sort or page
        // request on this query id works on the re-typed chart.
        return aiResolvedChartDTO;
    }

    @Override
    public AIResolvedChartDTO modify(ChartType chartType, IntentionStatus status, Intention modifiedIntention, String chatSessionId, UserAuthority userAuthority, @Nullable String queryId) {
        // Unlike changeChartType, the round is not found by query id; the session's last round
        // always supplies the model id and query text.
        ConversationSubjectSession conversationSubjectSession = subjectSessionManager.getSession(chatSessionId).orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        ConversationSubjectSession.HistoryRound lastRound = getLastRound(conversationSubjectSession);
        AIResolvedChartDTO aiResolvedChartDTO = conversationCalculationService.getAiResolvedChartDTO(status, modifiedIntention, conversationSubjectSession, lastRound.getModelId(), null, null, null, null, chartType, userAuthority, lastRound.getQuery().getQuery(), true);
        // With no queryId the last round is overwritten in place; with a queryId the result
        // becomes a new round and the last round stays unchanged.
        if (queryId == null) {
            ((FineConversationSessionHistoryRound) lastRound).resetIntentionAndWidgetBeanList(aiResolvedChartDTO.getOriginIntention(), aiResolvedChartDTO.getWidgetBean());
        } else {
            // The new round gets single-element lists. A null widget is left out, so
            // widgetBeanList may be empty while intentionList always has one entry.
            Intention originIntention = aiResolvedChartDTO.getOriginIntention();
            List<Intention> intentionList = new ArrayList<>();
            intentionList.add(originIntention);
            WidgetBean widgetBean = aiResolvedChartDTO.getWidgetBean();
            List<WidgetBean> widgetBeanList = new ArrayList<>();
            if(widgetBean != null) {
                widgetBeanList.add(widgetBean);
            }
            ((FineConversationSubjectSession) conversationSubjectSession).addBeforeLastHistoryRound(
                    new FineConversationSessionHistoryRound(lastRound.getQuery(), intentionList, widgetBeanList, queryId,
                            lastRound.getModelId(), System.currentTimeMillis()));
        }
        // The DTO is returned the same way on both branches; callers learn nothing about which
        // round was written.
        return aiResolvedChartDTO;
    }

    /**
     * Shared by modify; an empty session history becomes a RuntimeException instead of an empty
     * Optional.
     */
    private static ConversationSubjectSession.HistoryRound getLastRound(ConversationSubjectSession conversationSubjectSession) {
        return conversationSubjectSession.getLastRound().orElseThrow(() -> new RuntimeException("last round not found"));
    }

    @Override
    public SortTableResultDTO sort(String chatSessionId, UserAuthority userAuthority, SortTableRequestDTO sortTableRequestDTO) {
        // Sorting is applied by editing the stored table widget in place and then re-running its
        // preview.
        ConversationSubjectSession conversationSubjectSession = subjectSessionManager.getSession(chatSessionId).orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        ConversationSubjectSession.HistoryRound historyRound = conversationSubjectSession.getHistoryRoundByQueryId(sortTableRequestDTO.getQueryId()).orElseThrow(() -> new RuntimeException("history round of " + sortTableRequestDTO.getQueryId() + " not found"));
        // The round's first widget is cast to TableWidgetBean, so this path expects the query to
        // have produced a table.
        TableWidgetBean widgetBean = (TableWidgetBean) historyRound.getWidgetBeanList().get(0);
        // Inverse of the widget's dimension groups: each dimension id maps to the id of the group
        // that lists it. If a dimension id appears in two groups, the later one in map order wins.
        Map<String, String> dimensionGroupMap = new HashMap<>();
        Map<String, DimensionGroupIdBean> dimensionGroups = widgetBean.getDimensionGroups();
        dimensionGroups.forEach((dimensionGroupId, dimensionGroup) -> {
            dimensionGroup.getDimensionIds().forEach(id -> {
                dimensionGroupMap.put(id, dimensionGroupId);
            });
        });
        // Collectors.toMap throws IllegalStateException on duplicate keys, so two dimensions
        // sharing an id would fail the whole sort.
        Map<String, WidgetDimensionBean> dIdDimensionMap = widgetBean.getDimensions().values().stream().collect(Collectors.toMap(WidgetDimensionBean::getId, widgetDimensionBean -> widgetDimensionBean));

        List<WidgetMeasureBean> widgetMeasures = widgetBean.getWidgetMeasures();
        List<WidgetBeanField> newFields = widgetBean.getNewFields();
        // Requests are processed in list order; a later request that hits the same measure or cal
        // entry overwrites the sort set by an earlier one.
        for (SortTableRequestDTO.SortTableField sortTableField : sortTableRequestDTO.getSortList()) {
            WidgetDimensionBean dimensionBean = dIdDimensionMap.get(sortTableField.getDId());
            // The sort target is the dimension's group id; when the dimension belongs to no group,
            // the target is null.
            AbstractDimensionSortBean sortBean = buildSortBean(dimensionGroupMap.get(sortTableField.getDId()), sortTableField.getSortType());

            // Number dimensions and new count fields sort on one specific cal entry picked by
            // group key and calculation type. Any other dimension gets the same sort bean on every
            // group value of the matching measure.
            if (DimensionAndTargetHelper.isNumberDimension(dimensionBean) || MeasureUtils.isNewCountField(dimensionBean.getFieldId())) {
                String groupKey = getGroupKey(dimensionBean);
                // The measure is matched by the dimension's field id. Both the measure list and
                // the new-field list are searched, so a field present in both gets the sort twice.
                findWidgetMeasure(widgetMeasures, dimensionBean.getFieldId())
                        .flatMap(m -> Optional.ofNullable(findTargetCal(m.getGroup(), groupKey, dimensionBean.getCalculation().getType())))
                        .ifPresent(m -> m.setSort(sortBean));

                findTargetNewField(newFields, dimensionBean.getFieldId())
                        .flatMap(m -> Optional.ofNullable(findTargetCal(m.getGroup(), groupKey, dimensionBean.getCalculation().getType())))
                        .ifPresent(m -> m.setSort(sortBean));
            } else {
                // No group key is needed here: every value in the measure's group map receives the
                // shared sort bean instance.
                findWidgetMeasure(widgetMeasures, dimensionBean.getFieldId())
                        .ifPresent(m -> m.getGroup().values().forEach(v -> v.setSort(sortBean)));

                findTargetNewField(newFields, dimensionBean.getFieldId())
                        .ifPresent(m -> m.getGroup().values().forEach(v -> v.setSort(sortBean)));
            }
        }
        // Sorting restarts paging: detail widgets go back to page 1 and other tables to page 0.
        widgetBean.setPage((Object) widgetBean instanceof DetailWidgetBean ? 1 : 0);
        ((FineConversationSessionHistoryRound) historyRound).resetIntentionAndWidgetBeanList(historyRound.getIntentionList().get(0), widgetBean);
        // Preview is computed only after the round has been reset, so the returned widget and the
        // stored one are the same, already sorted, object.
        BIResult data = conversationCalculationService.getPreviewResult(conversationSubjectSession, userAuthority, historyRound.getQuery().getQuery(), widgetBean);
        return new SortTableResultDTO(data, widgetBean);
    }

    /**
     * Returns the first measure whose id equals the given id; callers pass a dimension's field id.
     * StringUtils.equals makes a null id compare without throwing.
     */
    private Optional<WidgetMeasureBean> findWidgetMeasure(List<WidgetMeasureBean> widgetMeasures, String dimensionId) {
        return widgetMeasures.stream().filter(m -> StringUtils.equals(m.getId(), dimensionId)).findFirst();
    }

    /**
     * Same first-match lookup as findWidgetMeasure, over the widget's new fields.
     */
    private Optional<WidgetBeanField> findTargetNewField(List<WidgetBeanField> newFields, String dimensionId) {
        return newFields.stream().filter(m -> StringUtils.equals(m.getId(), dimensionId)).findFirst();
    }

    /**
     * Builds the key into a measure's group map. New count fields and dimension types 10 and 11
     * use the counter dependency, for example "counterDep_" followed by its value. Every other
     * dimension uses its group type: group type 2 gives "summary_2".
     */
    private String getGroupKey(WidgetDimensionBean dimensionBean) {
        if (MeasureUtils.isNewCountField(dimensionBean.getFieldId()) || dimensionBean.getType() == 10 || dimensionBean.getType() == 11) {
            return "counterDep_" + dimensionBean.getCounterDep();
        } else {
            return String.format("summary_%d", dimensionBean.getGroup().getType());
        }
    }

    /**
     * Maps the request string to the sort type: "asc" gives 0, "desc" gives 1, and any other
     * string gives 3. sortTypeStr.equals throws NullPointerException when the string is null.
     */
    private AbstractDimensionSortBean buildSortBean(String sortTarget, String sortTypeStr) {
        DimensionTargetSortBean targetSortBean = new DimensionTargetSortBean();
        targetSortBean.setSortTarget(sortTarget);
        int sortType;
        if (sortTypeStr.equals("asc")) {
            sortType = 0;
        } else if (sortTypeStr.equals("desc")) {
            sortType = 1;
        } else {
            sortType = 3;
        }
        targetSortBean.setType(sortType);
        return targetSortBean;
    }

    /**
     * Finds the cal entry for calType under groupKey, e.g. calType 1 looks up "cal_1". When a
     * counterDep_ group is missing, a new group with a single empty cal entry is inserted into
     * measureGroup and that entry is returned, so the sort has somewhere to land. For a missing
     * summary group, a group without cal, or a missing cal key, the result is null and the
     * caller's Optional skips it.
     */
    private FieldGroupMeasuresValue findTargetCal(Map<String, FieldGroupMeasuresValue> measureGroup, String groupKey, int calType) {
        FieldGroupMeasuresValue group = measureGroup.get(groupKey);
        if (group == null && groupKey.startsWith("counterDep_")) {
            FieldGroupMeasuresValue newGroup = new FieldGroupMeasuresValue();
            measureGroup.put(groupKey, newGroup);
            FieldGroupMeasuresValue cal = new FieldGroupMeasuresValue();
            // The cal map is built with Collections.singletonMap, which is immutable, so nothing
            // may later put another cal key into this new group.
            newGroup.setCal(Collections.singletonMap(String.format("cal_%d", calType), cal));
            return cal;
        } else {
            return Optional.ofNullable(group).map(FieldGroupMeasuresValue::getCal).map(cal -> cal.get(String.format("cal_%d", calType))).orElse(null);
        }
    }

    @Override
    public List<SessionQueryDTO> getSessionQuery(String chatSessionId) {
        // Lists every round in the session's own order as (query id, query text) pairs, with no
        // filtering.
        ConversationSubjectSession conversationSubjectSession = subjectSessionManager.getSession(chatSessionId).orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        List<ConversationSubjectSession.HistoryRound> historyRoundList = conversationSubjectSession.getHistoryRoundList();
        return historyRoundList.stream().map(historyRound -> new SessionQueryDTO(historyRound.getQueryId(), historyRound.getQuery().getQuery())).collect(Collectors.toList());
    }

    @Override
    public String saveAsReport(List<String> queryIdList, String chatSessionId, String folderId, String subjectName, UserAuthority userAuthority, int screenWidth, int screenHeight) {
        // Exports the chosen rounds as a dashboard in a copied subject. The temporary widgets and
        // report added to the session's subject are deleted again at the end.
        ConversationSubjectSession conversationSubjectSession = subjectSessionManager.getSession(chatSessionId).orElseThrow(() -> new AISessionNotExistException(chatSessionId));

        // Rounds are kept when their query id is in queryIdList. Each kept round contributes all
        // of its widgets, in history order, and unknown ids are simply ignored.
        List<WidgetBean> selectedWidgetBeanList = conversationSubjectSession.getHistoryRoundList().stream()
                .filter(historyRound -> queryIdList.contains(historyRound.getQueryId()))
                .flatMap(historyRound -> historyRound.getWidgetBeanList().stream())
                .collect(Collectors.toList());

        // Carries the user plus the session's subject id and edit key and edit session ids, so the
        // steps below run against the session's open edit session.
        FineConversationSessionSubjectService.SessionOpenInfo sessionOpenInfo = new FineConversationSessionSubjectService.SessionOpenInfo(userAuthority,
                conversationSubjectSession.getSubjectId(),
                conversationSubjectSession.getEditSession().getEditKeyId(),
                conversationSubjectSession.getEditSession().getEditSessionId());

        // The lambda cannot assign a local variable, so the copied subject is passed out through
        // this holder and read after executeEventWithEditSession returns.
        AtomicReference<SimpleSubjectBean> simpleSubjectBean = new AtomicReference<>();
        conversationSessionSubjectService.executeEventWithEditSession(() -> {
            // Order matters: widgets must exist in the subject to have index ids to place, the
            // report must exist to have an id, and layout sets that id on reportBean before
            // saveReport and copySubject read it.
            List<WidgetIndexBean> indexBeanList = addWidgetsInSubject(userAuthority, selectedWidgetBeanList, conversationSubjectSession);

            ReportBean reportBean = dashboardConstructor.construct();
            ReportIndexBean reportIndexBean = addNewReport(userAuthority, conversationSubjectSession, reportBean);

            addWidgetsInReport(screenWidth, screenHeight, reportBean, indexBeanList, reportIndexBean);

            saveReport(userAuthority, reportBean);

            // The copy is made before cleanup, so it carries the new report and widgets. Clearing
            // first would leave the copied report's id pointing at deleted items.
            simpleSubjectBean.set(copySubject(folderId, subjectName, userAuthority, reportBean, conversationSubjectSession));

            clearWidgetsAndReport(userAuthority, indexBeanList, reportIndexBean);
        }, sessionOpenInfo);

        return simpleSubjectBean.get().getId();
    }

    @Override
    public String saveSubject(String folderId, String subjectName, UserAuthority userAuthority, String chatSessionId) {
        // Copies the session's subject with every widget from every round added to it and no
        // report selected.
        ConversationSubjectSession conversationSubjectSession = subjectSessionManager.getSession(chatSessionId).orElseThrow(() -> new AISessionNotExistException(chatSessionId));

        List<WidgetBean> allWidgetBeanList = conversationSubjectSession.getHistoryRoundList().stream()
                .flatMap(historyRound -> historyRound.getWidgetBeanList().stream())
                .collect(Collectors.toList());

        FineConversationSessionSubjectService.SessionOpenInfo sessionOpenInfo = new FineConversationSessionSubjectService.SessionOpenInfo(userAuthority,
                conversationSubjectSession.getSubjectId(),
                conversationSubjectSession.getEditSession().getEditKeyId(),
                conversationSubjectSession.getEditSession().getEditSessionId());

        final AtomicReference<SimpleSubjectBean> simpleSubjectBeanAtomicReference = new AtomicReference<>();
        conversationSessionSubjectService.executeEventWithEditSession(() -> {
            // The returned index beans are discarded here; only the subject copy below uses the
            // result of adding the widgets.
            addWidgetsInSubject(userAuthority, allWidgetBeanList, conversationSubjectSession);

            // A null reportBean means copySubject sets no report ids on the copy request.
            SimpleSubjectBean simpleSubjectBean = copySubject(folderId, subjectName, userAuthority, null, conversationSubjectSession);
            simpleSubjectBeanAtomicReference.set(simpleSubjectBean);
        }, sessionOpenInfo);
        return simpleSubjectBeanAtomicReference.get().getId();
    }

    @Override
    public BIResult getPageData(String chatSessionId, String queryId, int pageNumber, UserAuthority userAuthority) {
        // Paging changes the stored widget itself, so the requested page stays set on the round
        // for later preview or sort calls.
        ConversationSubjectSession conversationSubjectSession = subjectSessionManager.getSession(chatSessionId).orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        ConversationSubjectSession.HistoryRound historyRound = conversationSubjectSession.getHistoryRoundByQueryId(queryId).orElseThrow(() -> new RuntimeException("history round of " + queryId + " not found"));
        // As in sort, the round's first widget is taken and cast to TableWidgetBean; a non-table
        // widget throws ClassCastException.
        WidgetBean widgetBean = historyRound.getWidgetBeanList().get(0);
        ((TableWidgetBean) widgetBean).setPage(pageNumber);
        return conversationCalculationService.getPreviewResult(conversationSubjectSession, userAuthority, historyRound.getQuery().getQuery(), widgetBean);
    }

    /**
     * Removes the temporary items through the subject edit API. Only the widget and report id
     * lists are filled and the other four lists are empty. The checked FineEngineException is
     * rethrown unchecked.
     */
    private static void clearWidgetsAndReport(UserAuthority userAuthority, List<WidgetIndexBean> indexBeanList, ReportIndexBean reportIndexBean) {
        FineSubjectModifyService fineSubjectModifyService = StableManager.getContext().getBean(FineSubjectModifyService.class);
        if (fineSubjectModifyService == null) {
            throw new RuntimeException("fineSubjectModifyService is null");
        }

        List<String> widgetIds = indexBeanList.stream().map(WidgetIndexBean::getId).collect(Collectors.toList());
        List<String> reportIds = Collections.singletonList(reportIndexBean.getId());
        ItemIdsBean itemIdsBean = ItemIdsBean.create(Collections.emptyList(), widgetIds, reportIds, Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
        try {
            fineSubjectModifyService.deleteSubjectItemsInSubjectEdit(itemIdsBean, userAuthority);
        } catch (FineEngineException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the copy request from the session's subject: name and folder come from the caller,
     * and the report id list is set only when a report is given.
     */
    private static SimpleSubjectBean copySubject(String folderId, String subjectName, UserAuthority userAuthority, @Nullable ReportBean reportBean, ConversationSubjectSession conversationSubjectSession) {
        SubjectCopyRequestBean subjectCopyRequestBean = new SubjectCopyRequestBean();
        if(reportBean != null) {
            subjectCopyRequestBean.setReportIds(Collections.singletonList(reportBean.getReportId()));
        }
        subjectCopyRequestBean.setName(subjectName);
        subjectCopyRequestBean.setFolderId(folderId);
        subjectCopyRequestBean.setSourceId(conversationSubjectSession.getSubjectId());

        try {
            final FineSubjectModifyService fineSubjectModifyService = StableManager.getContext().getBean(FineSubjectModifyService.class);
            if (fineSubjectModifyService == null) {
                throw new RuntimeException("fineSubjectModifyService is null");
            }
            // The id of the returned SimpleSubjectBean is what both save methods hand back to
            // their callers.
            return fineSubjectModifyService.copySubjectInSubjectEdit(subjectCopyRequestBean, userAuthority);
        } catch (FineEngineException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Persists the filled-in report. Every exception is wrapped, including the RuntimeException
     * for a missing service, which arrives nested inside another RuntimeException.
     */
    private static void saveReport(UserAuthority userAuthority, ReportBean reportBean) {
        try {
            final FineDashBoardService fineDashBoardService = StableManager.getContext().getBean(FineDashBoardService.class);
            if (fineDashBoardService == null) {
                throw new RuntimeException("fineDashBoardService is null");
            }

            fineDashBoardService.saveReport(reportBean, userAuthority);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lays widgets out left to right, three per row, on a grid of 72 columns by 36 rows scaled to
     * the screen. Each block is 24 columns wide and 16 rows tall. For a 1440 by 720 screen a block
     * is 480 by 320, and the widget at index 4 sits at row 1, column 1, that is left 480 and top
     * 320.
     */
    private static void addWidgetsInReport(int screenWidth, int screenHeight, ReportBean reportBean, List<WidgetIndexBean> indexBeanList, ReportIndexBean reportIndexBean) {
        int blocksPerRow = 3;//一行分三块
        double componentWidth = 24 * (screenWidth / 72.0);//每块占72列中的24列
        double componentHeight = 16 * (screenHeight / 36.0);

        List<String> sequenceIdList = new ArrayList<>();
        // Creates the widget map only when absent, so widgets already in the constructed report
        // are kept next to the new ones.
        if (reportBean.getReportWidgets() == null) {
            reportBean.setReportWidgets(new HashMap<>());
        }
        for (int index = 0; index < indexBeanList.size(); index++) {
            int row = index / blocksPerRow;
            int col = index % blocksPerRow;

            double left = col * componentWidth;
            double top = row * componentHeight;

            Map<String, ReportWidgetBean> reportWidgets = reportBean.getReportWidgets();
            // Each placement gets a fresh random key for the report widget map, separate from the
            // widget's own index id set as realWidgetId just below.
            String sequenceId = UUID.randomUUID().toString();

            ReportDataWidgetBean reportWidgetBean = new ReportDataWidgetBean();
            WidgetIndexBean widgetIndexBean = indexBeanList.get(index);
            reportWidgetBean.setRealWidgetId(widgetIndexBean.getId());
            reportWidgetBean.setTitle("${\"alt\":\"__widget_name_id__\",\"name\":\"组件名称\"}");

            Bounds bounds = new Bounds();
            bounds.setLeft(left);
            bounds.setTop(top);
            bounds.setWidth(componentWidth);
            bounds.setHeight(componentHeight);

            reportWidgetBean.setBounds(bounds);
            // All placements get the current time as they are created, so their add times rise
            // with the loop order.
            reportWidgetBean.setAddTime(System.currentTimeMillis());

            sequenceIdList.add(sequenceId);
            reportWidgets.put(sequenceId, reportWidgetBean);
        }

        // The mobile layout lists the same keys in the same order as the desktop grid, each
        // wrapped in a WidBean whose wId is the placement key.
        for (String sequenceId : sequenceIdList) {
            MobileWidgetConfig mobileWidgetConfig = reportBean.getMobileWidgetConfig();
            List<Object> sequence = mobileWidgetConfig.getSequence();
            WidBean widBean = new WidBean();
            widBean.setWId(sequenceId);
            sequence.add(widBean);
        }

        // The report takes the id it was registered under in addNewReport, and its name starts
        // with today's date in yyyyMMdd form.
        reportBean.setReportId(reportIndexBean.getId());
        reportBean.setReportName(LocalDateTime.now().format(DateTimeFormatter.BASIC_ISO_DATE) + "_生成仪表板");
    }

    /**
     * Registers reportBean in the session's subject and records the new report id in the session's
     * resource tracker. A missing service or a FineEngineException ends the save with a
     * RuntimeException.
     */
    private static ReportIndexBean addNewReport(UserAuthority userAuthority, ConversationSubjectSession conversationSubjectSession, ReportBean reportBean) {
        ReportIndexBean reportIndexBean = null;
        FineReportIndexService fineWidgetIndexService = StableManager.getContext().getBean(FineReportIndexService.class);
        if (fineWidgetIndexService == null) {
            throw new RuntimeException("fineWidgetIndexService is null");
        }

        ReportAddRequestBean reportAddRequestBean = new ReportAddRequestBean();
        reportAddRequestBean.setSubjectId(conversationSubjectSession.getSubjectId());

        reportAddRequestBean.setReport(reportBean);
        try {
            reportIndexBean = fineWidgetIndexService.addReportInSubjectEdit(reportAddRequestBean, userAuthority);
        } catch (FineEngineException e) {
            throw new RuntimeException(e);
        }

        conversationSubjectSession.getResourceTracker().addReport(reportIndexBean.getId());
        return reportIndexBean;
    }

    /**
     * Adds each widget to the session's subject in input order and records each new widget id in
     * the resource tracker. When the service lookup returns null the widget is skipped, so the
     * returned list can be shorter than the input. A FineEngineException stops the loop, and
     * widgets added before it stay in place.
     */
    private static @NotNull List<WidgetIndexBean> addWidgetsInSubject(UserAuthority userAuthority, List<WidgetBean> selectedWidgetBeanList, ConversationSubjectSession conversationSubjectSession) {
        List<WidgetIndexBean> indexBeanList = new ArrayList<>();
        for (WidgetBean widgetBean : selectedWidgetBeanList) {
            WidgetAddRequestBean widgetAddRequestBean = new WidgetAddRequestBean();
            widgetAddRequestBean.setWidgetBean(widgetBean);
            widgetAddRequestBean.setSubjectId(conversationSubjectSession.getSubjectId());
            try {
                FineWidgetIndexService fineWidgetIndexService = StableManager.getContext().getBean(FineWidgetIndexService.class);
                if (fineWidgetIndexService != null) {
                    WidgetIndexBean widgetIndexBean = fineWidgetIndexService.addWidgetInSubjectEdit(widgetAddRequestBean, userAuthority);
                    indexBeanList.add(widgetIndexBean);
                    conversationSubjectSession.getResourceTracker().addWidget(widgetIndexBean.getId());
                }
            } catch (FineEngineException e) {
                throw new RuntimeException(e);
            }
        }
        return indexBeanList;
    }

    /**
     * Lombok generates the accessor pair for wId. Instances are added to the mobile config's
     * sequence list, which holds plain Objects.
     */
    @Data
    public static class WidBean {
        private String wId;
    }

}
