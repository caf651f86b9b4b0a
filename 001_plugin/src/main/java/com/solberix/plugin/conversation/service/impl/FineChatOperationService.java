/*
 * Carries out follow-up chat operations on an existing conversation session: changing a chart's
 * type, modifying or drilling into an intention, sorting and paging table results, listing past
 * queries per subject, recording which subject the user confirmed, and exporting charts into a
 * copied subject or a new dashboard. Each public method first fetches the session by id from the
 * session manager. Most then locate a history round by query id and a chart inside it by chart id,
 * and change that round's intention, widget and chart id lists in place. Exports run inside an
 * edit session of a source subject: widgets are added, a report is built and laid out in a
 * three-column grid, the subject is copied, and for dashboards the temporary widgets and report
 * are deleted afterwards.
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
import com.solberix.plugin.conversation.bean.session.AIRankSubjectResult;
import com.solberix.plugin.conversation.bean.session.SubjectSentenceDisambiguationBean;
import com.solberix.plugin.conversation.bean.session.SubjectWordAmbiguity;
import com.solberix.plugin.conversation.bean.session.SubjectWordDisambiguationBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dashboard.construct.DashboardConstructor;
import com.solberix.plugin.conversation.dto.EditSession;
import com.solberix.plugin.conversation.dto.attribution.AttributionResult;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.dto.chat.SortTableRequestDTO;
import com.solberix.plugin.conversation.dto.chat.SortTableResultDTO;
import com.solberix.plugin.conversation.dto.session.SessionQueryDTO;
import com.solberix.plugin.conversation.dto.session.SubjectSessionQueryDTO;
import com.solberix.plugin.conversation.exception.session.AISessionNotExistException;
import com.solberix.plugin.conversation.exception.session.AISessionNotFocusSubjectException;
import com.solberix.plugin.conversation.exception.session.ChartNotFoundException;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.repository.SubjectDisambiguationRepo;
import com.solberix.plugin.conversation.service.ChatOperationService;
import com.solberix.plugin.conversation.service.ChatService;
import com.solberix.plugin.conversation.service.ConversationCalculationService;
import com.solberix.plugin.conversation.service.ConversationSessionSubjectService;
import com.solberix.plugin.conversation.service.ConversationSubjectService;
import com.solberix.plugin.conversation.service.MetricService;
import com.solberix.plugin.conversation.service.helper.AttributionResultHelper;
import com.solberix.plugin.conversation.session.ConversationSession;
import com.solberix.plugin.conversation.session.ConversationSessionManager;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.session.FineConversationSession;
import com.solberix.plugin.conversation.session.FineConversationSessionHistoryRound;
import com.solberix.plugin.conversation.thread.ConversationThreadPoolManager;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.util.ConcurrentUtils;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.service.StableManager;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds no mutable state of its own; every operation reads and writes the ConversationSession
 * fetched by id. Concurrent calls for the same session therefore act on the same history round
 * objects.
 */
@AutoBind
public class FineChatOperationService implements ChatOperationService {


    /**
     * Each collaborator is looked up once from ConversationContext when an instance is
     * constructed, and the instance keeps that reference for its whole life.
     */
    private final ConversationSessionManager subjectSessionManager = ConversationContext.getBean(ConversationSessionManager.class);
    private final ConversationCalculationService conversationCalculationService = ConversationContext.getBean(ConversationCalculationService.class);
    private final ChatService chatService = ConversationContext.getBean(ChatService.class);
    private final ConversationSessionSubjectService conversationSessionSubjectService = ConversationContext.getBean(ConversationSessionSubjectService.class);
    private final DashboardConstructor dashboardConstructor = ConversationContext.getBean(DashboardConstructor.class);
    private final ConversationSubjectService subjectService = ConversationContext.getBean(ConversationSubjectService.class);
    private final SubjectDisambiguationRepo subjectDisambiguationRepo = ConversationContext.getBean(SubjectDisambiguationRepo.class);
    private final MetricService metricService = ConversationContext.getBean(MetricService.class);


    /**
     * Recomputes one chart of a past round with a different chart type. The chart is found by
     * position: a null chartId selects index 0, otherwise the first index whose id equals chartId,
     * or ChartNotFoundException is thrown. The intention at that index is resolved again with the
     * new chart type and the round's query text. The new widget replaces the old one at the same
     * index, so the round's chart id, intention and widget lists must stay aligned by index. With
     * a null chartId the returned chart carries a null id even though index 0 was used.
     */
    @Override
    public AIChatResultDTO changeChartType(ChartType chartType, String chatSessionId, String queryId, UserAuthority userAuthority, IntentionStatus intentionStatus, String modelId, String chartId) {
        ConversationSession conversationSession = subjectSessionManager.getSession(chatSessionId)
                .orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        ConversationSession.HistoryRound historyRound = conversationSession.getHistoryRoundByQueryId(queryId)
                .orElseThrow(() -> new RuntimeException("history round of " + queryId + " not found"));
        List<String> chartIdList = historyRound.getChartIdList();
        // Example: chart ids ["a","b","c"] and chartId "b" give index 1; chartId "z" throws
        // ChartNotFoundException; a null chartId gives 0 without searching.
        int chartIndex = chartId == null ? 0 : IntStream.range(0, chartIdList.size())
                .filter(i -> StringUtils.equals(chartIdList.get(i), chartId))
                .findFirst().orElseThrow(() -> new ChartNotFoundException(chartId));
        Intention intention = historyRound.getIntentionList().get(chartIndex);
        AIResolvedChartDTO aiResolvedChartDTO = conversationCalculationService.getAiResolvedChartDTO(
                intentionStatus, intention,
                conversationSession, modelId, null, null, null, null,
                chartType, userAuthority, historyRound.getQuery().getQuery(), true);
        // The widget list is changed in place, so later paging, sorting and export calls for this
        // query work on the new chart; the stored intention at that index is left as it was.
        historyRound.getWidgetBeanList().set(chartIndex, aiResolvedChartDTO.getWidgetBean());
        // 补充chartId
        aiResolvedChartDTO.setChartId(chartId);
        // 构造result
        AIChatResultDTO aiChatResultDTO = new AIChatResultDTO();
        // The reply carries only the recomputed chart, with empty recommendation lists;
        // sub-queries and subject options are copied unchanged from the round.
        aiChatResultDTO.setQueryList(historyRound.getSubQueryList());
        aiChatResultDTO.setQueryId(queryId);
        aiChatResultDTO.setResolvedCharts(Collections.singletonList(aiResolvedChartDTO));
        aiChatResultDTO.setRecommendQuestions(Collections.emptyList());
        aiChatResultDTO.setRecommendCardQuestions(Collections.emptyList());
        aiChatResultDTO.setSubjectOptions(historyRound.getSubjectOptionDTOList());
        return aiChatResultDTO;
    }

    /**
     * Applies an edited intention to a chart in one of two modes. Without drill, the round with
     * queryId is updated in place and keeps its id. With drill, the last round is the source, a
     * fresh id is generated, and a new round is inserted before the last round, leaving existing
     * rounds unchanged. Both modes may add a second sub-query chart when more than one chart id is
     * given, and both attach an attribution result built from the modified intention.
     */
    @Override
    public AIChatResultDTO modify(ChartType chartType, IntentionStatus status, Intention modifiedIntention, String chatSessionId, UserAuthority userAuthority, boolean isDrill, String modelId, String queryId, @Nullable List<String> modifyChartIds) {
        // In drill mode the queryId argument is ignored; the random UUID becomes the new round's
        // id and the id returned to the caller.
        String finalQueryId = isDrill ? UUID.randomUUID().toString() : queryId;
        ConversationSession conversationSession = subjectSessionManager.getSession(chatSessionId)
                .orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        ConversationSession.HistoryRound lastRound = isDrill ? conversationSession.getLastRound().orElseThrow(() -> new RuntimeException("last round not found")) :
                conversationSession.getHistoryRoundByQueryId(finalQueryId).orElseThrow(() -> new RuntimeException(String.format("history round of query id %s not found", finalQueryId)));
        List<IntentionStatus> intentionStatusList = lastRound.getIntentionStatusList();
        IntentionStatus firstIntentionStatus = CollectionUtils.isNotEmpty(intentionStatusList) ? intentionStatusList.get(0) : null;
        // The original question is passed to the calculation only when the round's first stored
        // status is a smart-mode status; with an empty status list or any other status, null is
        // passed.
        QuerySentence question = CollectionUtils.isNotEmpty(intentionStatusList) && isSmartMode(firstIntentionStatus) ? lastRound.getQuery() : null;
        AIResolvedChartDTO aiResolvedChartDTO = conversationCalculationService.getAiResolvedChartDTO(
                status, modifiedIntention,
                conversationSession, modelId, question, null, null, null,
                chartType, userAuthority, lastRound.getQuery().getQuery(), true);
        List<String> chartIdList = lastRound.getChartIdList();
        // With no chart ids the last chart is the target; otherwise the position of the first
        // given id. Example: chart ids ["a","b"] give index 1 for null or an empty list, and index
        // 0 for ["a","b"].
        int chartIndex = CollectionUtils.isEmpty(modifyChartIds) ? chartIdList.size() - 1 : chartIdList.indexOf(modifyChartIds.get(0));
        aiResolvedChartDTO.setChartId(chartIdList.get(chartIndex));
        // The reported status is the stored status at the target index only when that status is a
        // smart-mode one; otherwise INTENT_PASS. Example: stored statuses [INTENT_REWRITE] with
        // chartIndex 1 fails the bounds test and yields INTENT_PASS.
        IntentionStatus intentionStatus = chartIndex < intentionStatusList.size() && isSmartMode(intentionStatusList.get(chartIndex)) ? intentionStatusList.get(chartIndex) : IntentionStatus.INTENT_PASS;
        aiResolvedChartDTO.setStatus(intentionStatus);
        AIChatResultDTO aiChatResultDTO = new AIChatResultDTO();
        aiChatResultDTO.setQueryId(finalQueryId);
        aiChatResultDTO.setResolvedCharts(Collections.singletonList(aiResolvedChartDTO));
        aiChatResultDTO.setRecommendQuestions(Collections.emptyList());
        aiChatResultDTO.setRecommendCardQuestions(Collections.emptyList());
        aiChatResultDTO.setQueryList(lastRound.getSubQueryList());
        AIResolvedChartDTO subQueryResult = null;
        // A second chart is computed only when two or more chart ids are given; it is derived from
        // the reply built so far and takes the last of the given ids. A null sub-query result
        // leaves the reply with its single chart.
        if (modifyChartIds != null && modifyChartIds.size() > 1) {
            subQueryResult = chatService.getSubQueryResult(aiChatResultDTO, chatSessionId, userAuthority, lastRound.getSubjectId(), null, null);
            if (subQueryResult != null) {
                subQueryResult.setChartId(modifyChartIds.get(modifyChartIds.size() - 1));
                // The resolved charts were set as Collections.singletonList, which is immutable,
                // so the list is copied before the sub-query chart is appended.
                List<AIResolvedChartDTO> resolvedCharts = new ArrayList<>(aiChatResultDTO.getResolvedCharts());
                resolvedCharts.add(subQueryResult);
                aiChatResultDTO.setResolvedCharts(resolvedCharts);
            }
        }
        // The non-drill branch rewrites the existing round: one entry when there is no sub-query
        // chart, or both lists together when there is one.
        if (!isDrill) {
            // The try/finally makes the modify metric commit for the round's subject and the new
            // widget run even if setting subject options or rewriting the round throws.
            try {
                aiChatResultDTO.setSubjectOptions(lastRound.getSubjectOptionDTOList());
                if (subQueryResult == null) {
                    int index = chartIndex;
                    // chartIndex is the same index that chose the chart id above, so the new
                    // intention and widget go to the entry for that chart.
                    lastRound.resetIntentionAndWidgetBean(index, aiResolvedChartDTO.getOriginIntention(), aiResolvedChartDTO.getWidgetBean());
                } else {
                    // Both lists are given main chart first and sub-query chart second, the same
                    // order as the reply's resolved charts.
                    lastRound.resetIntentionAndWidgetBeanList(Arrays.asList(aiResolvedChartDTO.getOriginIntention(), subQueryResult.getOriginIntention()),
                            Arrays.asList(aiResolvedChartDTO.getWidgetBean(), subQueryResult.getWidgetBean()));
                }
            } finally {
                // 提交修改指标
                metricService.commitModifyMetric(lastRound.getSubjectId(), userAuthority.getUserName(), aiResolvedChartDTO.getWidgetBean().getWid());
            }
        } else {
            // Builds a one-entry round for the drill: one intention, one chart id and one status,
            // while query, subject and sub-queries are carried over from the last round and the
            // timestamp is now. The insert needs the session to be a FineConversationSession; any
            // other implementation causes a ClassCastException.
            Intention originIntention = aiResolvedChartDTO.getOriginIntention();
            List<Intention> intentionList = new ArrayList<>();
            intentionList.add(originIntention);
            WidgetBean widgetBean = aiResolvedChartDTO.getWidgetBean();
            List<WidgetBean> widgetBeanList = new ArrayList<>();
            // A null widget is left out, so the new round can hold an empty widget list while its
            // intention, chart id and status lists each have one entry.
            if (widgetBean != null) {
                widgetBeanList.add(widgetBean);
            }
            ((FineConversationSession) conversationSession).addBeforeLastHistoryRound(
                    new FineConversationSessionHistoryRound(lastRound.getQuery(),
                            lastRound.getSubjectId(),
                            intentionList,
                            widgetBeanList,
                            finalQueryId,
                            modelId,
                            null,
                            System.currentTimeMillis(),
                            Collections.emptyList(),
                            Collections.singletonList(aiResolvedChartDTO.getChartId()), lastRound.getSubQueryList(), Collections.singletonList(status)));
        }
        // Attribution is built in both modes from the status and intention passed in, not from the
        // status derived above and set on the chart.
        AttributionResult result = AttributionResultHelper.buildAttributionResult(conversationSession,
                userAuthority,
                modifiedIntention,
                status,
                aiResolvedChartDTO,
                modelId);
        aiChatResultDTO.setAttributionResult(result);
        return aiChatResultDTO;
    }

    /**
     * True only for INTENT_REWRITE and DSL_TO_INTENT; any other status, including null, gives
     * false.
     */
    private static boolean isSmartMode(IntentionStatus intentionStatus) {
        return intentionStatus == IntentionStatus.INTENT_REWRITE || intentionStatus == IntentionStatus.DSL_TO_INTENT;
    }

    /**
     * Throws a RuntimeException when the session holds no rounds.
     */
    private static ConversationSession.HistoryRound getLastRound(ConversationSession conversationSession) {
        return conversationSession.getLastRound().orElseThrow(() -> new RuntimeException("last round not found"));
    }

    /**
     * Applies the user's sort choices to a stored table chart and recomputes its preview. The
     * chart is found as in changeChartType and must be a TableWidgetBean, otherwise a
     * ClassCastException is thrown. For each requested field, the dimension is looked up by id and
     * a sort bean targeting its dimension group is built. For numeric or new-count dimensions, the
     * sort goes only on the calculation entry chosen by group key and calculation type; for other
     * dimensions it goes on every group entry of the measure or new field whose id equals the
     * dimension's field id.
     */
    @Override
    public SortTableResultDTO sort(String chatSessionId, UserAuthority userAuthority, SortTableRequestDTO sortTableRequestDTO) {
        ConversationSession conversationSession = subjectSessionManager.getSession(chatSessionId)
                .orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        ConversationSession.HistoryRound historyRound = conversationSession
                .getHistoryRoundByQueryId(sortTableRequestDTO.getQueryId())
                .orElseThrow(() -> new RuntimeException("history round of " + sortTableRequestDTO.getQueryId() + " not found"));
        List<String> chartIdList = historyRound.getChartIdList();
        int widgetIndex = sortTableRequestDTO.getChartId() == null ? 0 : IntStream.range(0, chartIdList.size())
                .filter(i -> StringUtils.equals(chartIdList.get(i), sortTableRequestDTO.getChartId()))
                .findFirst().orElseThrow(() -> new ChartNotFoundException(sortTableRequestDTO.getChartId()));
        TableWidgetBean widgetBean = (TableWidgetBean) historyRound.getWidgetBeanList().get(widgetIndex);
        // Inverts group to ids into id to group. Example: group "g1" with ids [d1,d2] gives d1→g1
        // and d2→g1. An id listed in several groups keeps the last group visited; an id in no
        // group gets a null sort target.
        Map<String, String> dimensionGroupMap = new HashMap<>();
        Map<String, DimensionGroupIdBean> dimensionGroups = widgetBean.getDimensionGroups();
        dimensionGroups.forEach((dimensionGroupId, dimensionGroup) -> dimensionGroup.getDimensionIds().forEach(id -> dimensionGroupMap.put(id, dimensionGroupId)));
        // Keyed by each bean's own id rather than the outer map key; Collectors.toMap throws
        // IllegalStateException if two dimensions share an id.
        Map<String, WidgetDimensionBean> dIdDimensionMap = widgetBean.getDimensions().values().stream().collect(Collectors.toMap(WidgetDimensionBean::getId, widgetDimensionBean -> widgetDimensionBean));
        List<WidgetMeasureBean> widgetMeasures = widgetBean.getWidgetMeasures();
        List<WidgetBeanField> newFields = widgetBean.getNewFields();
        List<SortTableRequestDTO.SortTableField> sortList = sortTableRequestDTO.getSortList();
        for (SortTableRequestDTO.SortTableField sortTableField : sortList) {
            WidgetDimensionBean dimensionBean = dIdDimensionMap.get(sortTableField.getDId());
            // Unknown dimension ids are logged and skipped, so the remaining sort fields are still
            // applied.
            if (dimensionBean == null) {
                FineLoggerFactory.getLogger().error("No dimension found for dimension id to sort: " + sortTableField.getDId());
                continue;
            }
            AbstractDimensionSortBean sortBean = buildSortBean(dimensionGroupMap.get(sortTableField.getDId()), sortTableField.getSortType());
            if (DimensionAndTargetHelper.isNumberDimension(dimensionBean) || MeasureUtils.isNewCountField(dimensionBean.getFieldId())) {
                String groupKey = getGroupKey(dimensionBean);
                // Finds the measure whose id equals the dimension's field id, then the entry
                // group[groupKey].cal["cal_<type>"], and sets the sort there. If any step finds
                // nothing, nothing is set, except that a missing counterDep group is created by
                // findTargetCal.
                findWidgetMeasure(widgetMeasures, dimensionBean.getFieldId()).flatMap(m -> Optional.ofNullable(findTargetCal(m.getGroup(), groupKey, dimensionBean.getCalculation().getType()))).ifPresent(m -> m.setSort(sortBean));
                findTargetNewField(newFields, dimensionBean.getFieldId()).flatMap(m -> Optional.ofNullable(findTargetCal(m.getGroup(), groupKey, dimensionBean.getCalculation().getType()))).ifPresent(m -> m.setSort(sortBean));
            } else {
                // Every value in the group map receives the same sort bean instance.
                findWidgetMeasure(widgetMeasures, dimensionBean.getFieldId()).ifPresent(m -> m.getGroup().values().forEach(v -> v.setSort(sortBean)));
                findTargetNewField(newFields, dimensionBean.getFieldId()).ifPresent(m -> m.getGroup().values().forEach(v -> v.setSort(sortBean)));
            }
        }
        // The page is reset on the stored widget itself, so the round keeps this page value for
        // later getPageData calls.
        widgetBean.setPage(widgetBean instanceof DetailWidgetBean ? 1 : 0);
        // The round's lists are replaced with copies of themselves; they hold the same widget
        // instance that was just sorted.
        List<Intention> intentionList = new ArrayList<>(historyRound.getIntentionList());
        List<WidgetBean> widgetBeanList = new ArrayList<>(historyRound.getWidgetBeanList());
        historyRound.resetIntentionAndWidgetBeanList(intentionList, widgetBeanList);
        // The preview uses the round's query text and the changed widget, and the widget is
        // returned with the data so the caller sees the applied sort.
        BIResult data = conversationCalculationService.getPreviewResult(conversationSession, userAuthority, historyRound.getQuery().getQuery(), widgetBean);
        return new SortTableResultDTO(data, widgetBean);
    }

    /**
     * Matches by measure id; callers pass a dimension's field id. StringUtils.equals treats two
     * nulls as equal, and the first match wins.
     */
    private Optional<WidgetMeasureBean> findWidgetMeasure(List<WidgetMeasureBean> widgetMeasures, String dimensionId) {
        return widgetMeasures.stream().filter(m -> StringUtils.equals(m.getId(), dimensionId)).findFirst();
    }

    /**
     * Same lookup as findWidgetMeasure, over the widget's new fields.
     */
    private Optional<WidgetBeanField> findTargetNewField(List<WidgetBeanField> newFields, String dimensionId) {
        return newFields.stream().filter(m -> StringUtils.equals(m.getId(), dimensionId)).findFirst();
    }

    /**
     * Builds the key of the measure group that a numeric dimension's sort belongs to. Example:
     * counterDep 5 on a new-count field gives "counterDep_5"; a dimension of another type whose
     * group type is 2 gives "summary_2". Types 10 and 11 also use the counterDep form.
     */
    private String getGroupKey(WidgetDimensionBean dimensionBean) {
        if (MeasureUtils.isNewCountField(dimensionBean.getFieldId())
                || dimensionBean.getType() == 10
                || dimensionBean.getType() == 11) {
            return "counterDep_" + dimensionBean.getCounterDep();
        } else {
            return String.format("summary_%d", dimensionBean.getGroup().getType());
        }
    }

    /**
     * Maps "asc" to 0, "desc" to 1 and any other text to 3, and sets the sort target to the given
     * group id. sortTypeStr must not be null, because equals is called on it.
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
     * Looks up the group for groupKey and returns its "cal_<calType>" entry. A missing counterDep
     * group is created, stored in measureGroup with a single calculation entry, and that new entry
     * is returned so the caller's sort lands on it. A missing summary group, or an existing group
     * without that calculation key, returns null. Example: groupKey "counterDep_3", calType 2,
     * absent → a new group with key "cal_2" is added.
     */
    private FieldGroupMeasuresValue findTargetCal(Map<String, FieldGroupMeasuresValue> measureGroup, String groupKey, int calType) {
        FieldGroupMeasuresValue group = measureGroup.get(groupKey);
        if (group == null) {
            if (groupKey.startsWith("counterDep_")) {
                FieldGroupMeasuresValue newGroup = new FieldGroupMeasuresValue();
                measureGroup.put(groupKey, newGroup);
                FieldGroupMeasuresValue cal = new FieldGroupMeasuresValue();
                newGroup.setCal(Collections.singletonMap(String.format("cal_%d", calType), cal));
                return cal;
            }
        }
        return Optional.ofNullable(group).map(FieldGroupMeasuresValue::getCal).map(cal -> cal.get(String.format("cal_%d", calType))).orElse(null);
    }

    /**
     * Lists past queries grouped by subject, leaving out any round whose statuses include
     * INTENT_REJECTION. Within a subject, queries keep round order; the order of subjects follows
     * HashMap iteration and is not fixed. A subject with no returned info gets a null name.
     */
    @Override
    public List<SubjectSessionQueryDTO> getSessionQuery(String chatSessionId) {
        ConversationSession conversationSession = subjectSessionManager.getSession(chatSessionId).orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        List<ConversationSession.HistoryRound> historyRoundList = conversationSession.getHistoryRoundList();
        Map<String, String> subjectIdNameMap = getHistorySubjectIdNameMap(chatSessionId);
        Map<String, List<SessionQueryDTO>> map = new HashMap<>();
        for (ConversationSession.HistoryRound historyRound : historyRoundList) {
            boolean existRejection = historyRound.getIntentionStatusList().stream().anyMatch(intentionStatus -> intentionStatus == IntentionStatus.INTENT_REJECTION);
            if (!existRejection) {
                map.computeIfAbsent(historyRound.getSubjectId(), e -> new ArrayList<>()).add(new SessionQueryDTO(historyRound.getQueryId(), historyRound.getQuery().getQuery()));
            }
        }
        return map.entrySet().stream()
                .map(entry -> new SubjectSessionQueryDTO(entry.getKey(), subjectIdNameMap.get(entry.getKey()), entry.getValue())).collect(Collectors.toList());
    }

    /**
     * Fetches the session again and resolves names of every subject in the history, including
     * those of rejected rounds, using admin authority rather than the caller's. Collectors.toMap
     * throws IllegalStateException if two returned subjects share an id.
     */
    private Map<String, String> getHistorySubjectIdNameMap(String chatSessionId) {
        ConversationSession conversationSession = subjectSessionManager.getSession(chatSessionId).orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        Set<String> subjectIds = conversationSession.getHistoryRoundList().stream().map(ConversationSession.HistoryRound::getSubjectId).collect(Collectors.toSet());
        List<SimpleSubjectBean> subjectInfos = subjectService.getSubjectInfoByIds(new ArrayList<>(subjectIds), UserAuthorityUtil.constructAdminAuthority());
        return subjectInfos.stream().collect(Collectors.toMap(SimpleSubjectBean::getId, SimpleSubjectBean::getName));
    }

    /**
     * Exports the widgets of the chosen rounds into a copy of the subject together with a new
     * dashboard. Widgets are taken in round order, not in queryIdList order. The edit session
     * stored for subjectId must exist. The work runs on the BI_SAVE_REPORT pool inside
     * executeEventWithEditSession, and the caller waits for it. Afterwards the temporary widgets
     * and report are deleted from the source subject in a second edit-session event, and the id of
     * the copied subject is returned.
     */
    @Override
    public String saveAsReport(List<String> queryIdList, String chatSessionId, String folderId, String newSubjectName, UserAuthority userAuthority, int screenWidth, int screenHeight, String subjectId) {
        ConversationSession conversationSession = subjectSessionManager.getSession(chatSessionId)
                .orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        List<WidgetBean> selectedWidgetBeanList = conversationSession.getHistoryRoundList().stream()
                .filter(historyRound -> queryIdList.contains(historyRound.getQueryId()))
                .flatMap(historyRound -> historyRound.getWidgetBeanList().stream()).collect(Collectors.toList());
        EditSession editSession = conversationSession.getEditSessionMap().get(subjectId);
        if (editSession == null) {
            throw new RuntimeException("edit session not found");
        }
        FineConversationSessionSubjectService.SessionOpenInfo sessionOpenInfo = new FineConversationSessionSubjectService.SessionOpenInfo(userAuthority, subjectId, editSession.getEditKeyId(), editSession.getEditSessionId());
        // The lambdas can only capture effectively final locals, so AtomicReferences carry the
        // step results out of the pool task and on to clearAfterAll on the calling thread.
        AtomicReference<SimpleSubjectBean> simpleSubjectBean = new AtomicReference<>();
        AtomicReference<List<WidgetIndexBean>> tempIndexBeanList = new AtomicReference<>();
        AtomicReference<ReportIndexBean> tempReportIndexBean = new AtomicReference<>();
        // The order of the inner steps matters: widget index beans must exist before the layout
        // can refer to them, the report must be added before the layout sets its id, and it must
        // be saved before the copy names it among the report ids to copy.
        Future<AtomicReference<SimpleSubjectBean>> referenceFuture = ConversationThreadPoolManager.BI_SAVE_REPORT.getConversationTreadPool().submit(() -> {
            conversationSessionSubjectService.executeEventWithEditSession(
                    () -> {
                        // 记录一遍edit session然后copy
                        // step1: 将组件加入临时的subject
                        tempIndexBeanList.set(addWidgetsInSubject(userAuthority, selectedWidgetBeanList, subjectId));
                        // step2: 创建新仪表板
                        ReportBean reportBean = dashboardConstructor.construct();
                        // step3: 添加新仪表板
                        tempReportIndexBean.set(addNewReport(userAuthority, reportBean, subjectId));
                        // step4: 添加组件到仪表板
                        addWidgetsInReport(screenWidth, screenHeight, reportBean, tempIndexBeanList.get(), tempReportIndexBean.get());
                        // step5: 保存仪表板
                        saveReport(userAuthority, reportBean);
                        // step6: 保存（copy）并退出临时subject
                        SimpleSubjectBean newValue = copySubjectAndCleanEditSession(folderId, newSubjectName, userAuthority, reportBean, subjectId);
                        simpleSubjectBean.set(newValue);
                    }, sessionOpenInfo
            );
            return simpleSubjectBean;
        });
        // The calling thread blocks here until the pool task returns through ConcurrentUtils'
        // timeout helper; the returned reference is the same one the task filled after the copy.
        String finalSubjectId = ConcurrentUtils.futureGetWithTimeout(referenceFuture).get().getId();
        // Any exception from the pool task surfaces before this line, and in that case this method
        // does not reach the deletion of the temporary items.
        clearAfterAll(userAuthority, tempIndexBeanList, tempReportIndexBean, sessionOpenInfo);
        return finalSubjectId;
    }

    /**
     * Runs on the calling thread under the same session open info as the export, reading the
     * widget and report index beans the pool task stored.
     */
    private void clearAfterAll(UserAuthority userAuthority, AtomicReference<List<WidgetIndexBean>> tempIndexBeanList, AtomicReference<ReportIndexBean> tempReportIndexBean, FineConversationSessionSubjectService.SessionOpenInfo finalSessionOpenInfo) {
        conversationSessionSubjectService.executeEventWithEditSession(
                () -> {
                    // step7: 删除临时加入的组件和仪表板
                    clearWidgetsAndReport(userAuthority, tempIndexBeanList.get(), tempReportIndexBean.get());
                }, finalSessionOpenInfo
        );
    }

    /**
     * Copies the focused subject with the widgets of every round in the session, without building
     * a dashboard. Unlike saveAsReport it runs on the calling thread, takes its edit session from
     * getEditSession rather than the per-subject map, and deletes nothing afterwards. A session
     * with no focused subject throws AISessionNotFocusSubjectException.
     */
    @Override
    public String saveSubject(String folderId, String subjectName, UserAuthority userAuthority, String chatSessionId) {
        ConversationSession conversationSession = subjectSessionManager.getSession(chatSessionId)
                .orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        List<WidgetBean> allWidgetBeanList = conversationSession.getHistoryRoundList().stream()
                .flatMap(historyRound -> historyRound.getWidgetBeanList().stream()).collect(Collectors.toList());
        String subjectId = ((ConversationSubjectSessionInfo) conversationSession.getFocusingSubject()
                .orElseThrow(AISessionNotFocusSubjectException::new)).getSubjectId();
        FineConversationSessionSubjectService.SessionOpenInfo sessionOpenInfo = new FineConversationSessionSubjectService.SessionOpenInfo(userAuthority, subjectId,
                conversationSession.getEditSession().getEditKeyId(),
                conversationSession.getEditSession().getEditSessionId());
        AtomicReference<SimpleSubjectBean> simpleSubjectBeanAtomicReference = new AtomicReference<>();
        conversationSessionSubjectService.executeEventWithEditSession(
                () -> {
                    // 记录一遍edit session然后copy
                    // step1: 将组件加入临时的subject
                    addWidgetsInSubject(userAuthority, allWidgetBeanList, subjectId);
                    // step2: 保存（copy）并退出subject
                    SimpleSubjectBean simpleSubjectBean = copySubjectAndCleanEditSession(folderId, subjectName, userAuthority, null, subjectId);
                    simpleSubjectBeanAtomicReference.set(simpleSubjectBean);
                }, sessionOpenInfo
        );
        return simpleSubjectBeanAtomicReference.get().getId();
    }

    /**
     * Sets the requested page on the stored widget, so the round keeps this page, and recomputes
     * the preview. The chart is found as in changeChartType and must be a TableWidgetBean.
     */
    @Override
    public BIResult getPageData(String chatSessionId, String queryId, int pageNumber, @Nullable String chartId, UserAuthority userAuthority) {
        ConversationSession conversationSession = subjectSessionManager.getSession(chatSessionId)
                .orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        ConversationSession.HistoryRound historyRound = conversationSession
                .getHistoryRoundByQueryId(queryId)
                .orElseThrow(() -> new RuntimeException("history round of " + queryId + " not found"));
        List<String> chartIdList = historyRound.getChartIdList();
        int chartIndex = chartId == null ? 0 : IntStream.range(0, chartIdList.size())
                .filter(i -> StringUtils.equals(chartIdList.get(i), chartId))
                .findFirst().orElseThrow(() -> new ChartNotFoundException(chartId));
        WidgetBean widgetBean = historyRound.getWidgetBeanList().get(chartIndex);
        ((TableWidgetBean) widgetBean).setPage(pageNumber);
        return conversationCalculationService.getPreviewResult(conversationSession, userAuthority, historyRound.getQuery().getQuery(), widgetBean);
    }

    /**
     * When the round has an AI subject ranking, records the round's current subject as the user's
     * confirmed choice, first for the whole sentence and then for single words. Rounds without a
     * ranking are left alone.
     */
    @Override
    public void disambiguateSubject(String queryId, UserAuthority userAuthority, String chatSessionId) {
        ConversationSession conversationSession = subjectSessionManager.getSession(chatSessionId)
                .orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        ConversationSession.HistoryRound historyRound = conversationSession
                .getHistoryRoundByQueryId(queryId)
                .orElseThrow(() -> new RuntimeException("history round of " + queryId + " not found"));
        Optional<AIRankSubjectResult> optionalAIRankSubjectResult = historyRound.getAiRankSubjectResult();
        if (optionalAIRankSubjectResult.isPresent()) {
            AIRankSubjectResult aiRankSubjectResult = optionalAIRankSubjectResult.get();
            String confirmedSubjectId = historyRound.getSubjectId();
            // The sentence step throws when no ranked sentence matches the subject, and in that
            // case the word step is not reached.
            saveSentenceDisambiguation(userAuthority, aiRankSubjectResult, confirmedSubjectId, conversationSession);
            saveWordDisambiguationList(userAuthority, aiRankSubjectResult, confirmedSubjectId, conversationSession);
        }
    }

    /**
     * Keeps only the ambiguities that belong to the confirmed subject, adds them to the session's
     * user profile and passes the same list to the repository; an empty list goes through both
     * steps unchanged.
     */
    private void saveWordDisambiguationList(UserAuthority userAuthority, AIRankSubjectResult aiRankSubjectResult, String confirmedSubjectId, ConversationSession conversationSession) {
        List<SubjectWordAmbiguity> ambiguities = aiRankSubjectResult.getAmbiguities();
        List<SubjectWordDisambiguationBean> subjectWordDisambiguationBeans = ambiguities.stream()
                .filter(ambiguity -> StringUtils.equals(ambiguity.getSubjectId(), confirmedSubjectId))
                .map(ambiguity -> new SubjectWordDisambiguationBean(ambiguity, userAuthority.getUserId()))
                .collect(Collectors.toList());
        conversationSession.getConversationUserProfileBean().getSubjectWordDisambiguationBeans().addAll(subjectWordDisambiguationBeans);
        subjectDisambiguationRepo.saveWordDisambiguationList(subjectWordDisambiguationBeans);

    }

    /**
     * Takes the first ranked sentence for the confirmed subject and maps its query text to that
     * subject, both in the session profile, replacing any earlier entry for the same text, and in
     * the repository as one record.
     */
    private void saveSentenceDisambiguation(UserAuthority userAuthority, AIRankSubjectResult aiRankSubjectResult, String confirmedSubjectId, ConversationSession conversationSession) {
        Optional<QuerySentence> querySentenceOptional = aiRankSubjectResult.getRankedSentences().stream()
                .filter(querySentence -> StringUtils.equals(querySentence.getSubjectId(), confirmedSubjectId))
                .findFirst();
        if (querySentenceOptional.isPresent()) {
            QuerySentence confirmedSentence = querySentenceOptional.get();
            conversationSession.getConversationUserProfileBean().getDisambiguatedQuery2SubjectMap().put(confirmedSentence.getQuery(), confirmedSubjectId);
            subjectDisambiguationRepo.saveSentenceDisambiguationList(Collections.singletonList(new SubjectSentenceDisambiguationBean(confirmedSentence.getQuery(), confirmedSubjectId, userAuthority.getUserId())));
        } else {
            throw new RuntimeException("confirmed sentence not found");
        }
    }

    /**
     * Deletes the given widgets and the single report from the subject being edited. Checked
     * FineEngineException is rethrown as RuntimeException so callers, including the lambda in
     * clearAfterAll, need not declare it.
     */
    private static void clearWidgetsAndReport(UserAuthority userAuthority,
                                              List<WidgetIndexBean> indexBeanList,
                                              ReportIndexBean reportIndexBean) {
        FineSubjectModifyService fineSubjectModifyService = StableManager.getContext().getBean(FineSubjectModifyService.class);
        if (fineSubjectModifyService == null) {
            throw new RuntimeException("fineSubjectModifyService is null");
        }
        List<String> widgetIds = indexBeanList.stream().map(WidgetIndexBean::getId).collect(Collectors.toList());
        List<String> reportIds = Collections.singletonList(reportIndexBean.getId());
        ItemIdsBean itemIdsBean = ItemIdsBean.create(
                Collections.emptyList(),
                widgetIds,
                reportIds,
                Collections.emptyList(),
                Collections.emptyList(),
                Collections.emptyList());
        try {
            fineSubjectModifyService.deleteSubjectItemsInSubjectEdit(itemIdsBean, userAuthority);
        } catch (FineEngineException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies the source subject into folderId under subjectName. Report ids are set only when a
     * report is given; saveSubject passes null, so its copy request carries none.
     */
    private static SimpleSubjectBean copySubjectAndCleanEditSession(String folderId,
                                                                    String subjectName,
                                                                    UserAuthority userAuthority,
                                                                    @Nullable ReportBean reportBean,
                                                                    String subjectId) {
        SubjectCopyRequestBean subjectCopyRequestBean = new SubjectCopyRequestBean();
        if (reportBean != null) {
            subjectCopyRequestBean.setReportIds(Collections.singletonList(reportBean.getReportId()));
        }
        subjectCopyRequestBean.setName(subjectName);
        subjectCopyRequestBean.setFolderId(folderId);
        subjectCopyRequestBean.setSourceId(subjectId);
        try {
            FineSubjectModifyService fineSubjectModifyService = StableManager.getContext().getBean(FineSubjectModifyService.class);
            if (fineSubjectModifyService == null) {
                throw new RuntimeException("fineSubjectModifyService is null");
            }
            return fineSubjectModifyService.copySubjectInSubjectEdit(subjectCopyRequestBean, userAuthority);
        } catch (FineEngineException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Every exception, including the RuntimeException raised when the service lookup returns null,
     * is wrapped once more in a RuntimeException.
     */
    private static void saveReport(UserAuthority userAuthority, ReportBean reportBean) {
        try {
            FineDashBoardService fineDashBoardService = StableManager.getContext().getBean(FineDashBoardService.class);
            if (fineDashBoardService == null) {
                throw new RuntimeException("fineDashBoardService is null");
            }
            fineDashBoardService.saveReport(reportBean, userAuthority);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lays the widgets out in a grid three per row, each 24/72 (a third) of the screen width and
     * 16/36 (four ninths) of the height. Example: a 1440×900 screen gives 480×400 cells, and
     * widget index 4 sits at row 1, column 1, left 480, top 400. Each widget is stored under a
     * fresh random key, and the same keys are appended to the mobile sequence in grid order.
     */
    private static void addWidgetsInReport(int screenWidth,
                                           int screenHeight,
                                           ReportBean reportBean,
                                           List<WidgetIndexBean> indexBeanList,
                                           ReportIndexBean reportIndexBean) {
        int blocksPerRow = 3;
        // The d suffix forces floating-point division, so screen sizes that are not multiples of
        // 72 or 36 keep their fraction.
        double componentWidth = 24 * (screenWidth / 72d);
        double componentHeight = 16 * (screenHeight / 36d);
        // 需要一并构建sequence
        List<String> sequenceIdList = new ArrayList<>();
        // The constructed report may have no widget map yet; one is created so the puts below have
        // a target.
        if (reportBean.getReportWidgets() == null) {
            reportBean.setReportWidgets(new HashMap<>());
        }
        for (int index = 0; index < indexBeanList.size(); index++) {
            int row = index / blocksPerRow;
            int col = index % blocksPerRow;

            double left = col * componentWidth;
            double top = row * componentHeight;
            Map<String, ReportWidgetBean> reportWidgets = reportBean.getReportWidgets();
            // 一个key
            String sequenceId = UUID.randomUUID().toString();
            ReportDataWidgetBean reportWidgetBean = new ReportDataWidgetBean();
            WidgetIndexBean widgetIndexBean = indexBeanList.get(index);
            // 需要对应组件
            reportWidgetBean.setRealWidgetId(widgetIndexBean.getId());
            // 组件标题使用占位名称
            reportWidgetBean.setTitle("${\"alt\":\"__widget_name_id__\",\"name\":\"组件名称\"}");
            Bounds bounds = new Bounds();
            // 定位坐标
            bounds.setLeft(left);
            bounds.setTop(top);
            // 组件长度和宽度
            bounds.setWidth(componentWidth);
            bounds.setHeight(componentHeight);
            reportWidgetBean.setBounds(bounds);
            reportWidgetBean.setAddTime(System.currentTimeMillis());
            sequenceIdList.add(sequenceId);
            // widget id对应组件
            reportWidgets.put(sequenceId, reportWidgetBean);
        }
        // 用来确定顺序的，和组件id需要关联
        for (String sequenceId : sequenceIdList) {
            // Each sequence entry is a WidBean holding a layout key, so the mobile order matches
            // the grid order; the report's mobile config and its sequence list must already exist.
            MobileWidgetConfig mobileWidgetConfig = reportBean.getMobileWidgetConfig();
            List<Object> sequence = mobileWidgetConfig.getSequence();
            WidBean widBean = new WidBean();
            widBean.setWId(sequenceId);
            sequence.add(widBean);
        }
        // The report id comes from the index bean returned when the report was added, tying the
        // saved report to that record; the name starts with the current date as eight-digit year,
        // month and day.
        reportBean.setReportId(reportIndexBean.getId());
        // 替换仪表板名字
        reportBean.setReportName(LocalDateTime.now().format(DateTimeFormatter.BASIC_ISO_DATE) + "_生成仪表板");
    }

    /**
     * Registers the report in the edit session of subjectId and returns its index bean. A null
     * service throws RuntimeException, and checked FineEngineException is rethrown unchecked.
     */
    private static ReportIndexBean addNewReport(UserAuthority userAuthority, ReportBean reportBean, String subjectId) {
        ReportIndexBean reportIndexBean = null;
        FineReportIndexService fineWidgetIndexService = StableManager.getContext().getBean(FineReportIndexService.class);
        if (fineWidgetIndexService == null) {
            throw new RuntimeException("fineWidgetIndexService is null");
        }
        ReportAddRequestBean reportAddRequestBean = new ReportAddRequestBean();
        // 这里需要传递临时subjectId
        reportAddRequestBean.setSubjectId(subjectId);
        reportAddRequestBean.setReport(reportBean);
        try {
            reportIndexBean = fineWidgetIndexService.addReportInSubjectEdit(reportAddRequestBean, userAuthority);
        } catch (FineEngineException e) {
            throw new RuntimeException(e);
        }
        return reportIndexBean;
    }

    /**
     * Adds each widget to subjectId in input order and returns their index beans in that order,
     * which fixes the grid order in addWidgetsInReport. The service is looked up for every widget;
     * when the lookup returns null, that widget is skipped and the list gets shorter. Empty input
     * gives an empty list, never null.
     */
    @NotNull
    private static List<WidgetIndexBean> addWidgetsInSubject(UserAuthority userAuthority,
                                                             List<WidgetBean> selectedWidgetBeanList,
                                                             String subjectId) {
        List<WidgetIndexBean> indexBeanList = new ArrayList<>();
        for (WidgetBean widgetBean : selectedWidgetBeanList) {
            WidgetAddRequestBean widgetAddRequestBean = new WidgetAddRequestBean();
            widgetAddRequestBean.setWidgetBean(widgetBean);
            widgetAddRequestBean.setSubjectId(subjectId);
            try {
                FineWidgetIndexService fineWidgetIndexService = StableManager.getContext().getBean(FineWidgetIndexService.class);
                if (fineWidgetIndexService != null) {
                    WidgetIndexBean widgetIndexBean = fineWidgetIndexService.addWidgetInSubjectEdit(widgetAddRequestBean, userAuthority);
                    indexBeanList.add(widgetIndexBean);
                }
            } catch (FineEngineException e) {
                throw new RuntimeException(e);
            }
        }
        return indexBeanList;
    }


    /**
     * Entry type for the mobile widget sequence; equality and hash depend on wId only.
     */
    public static class WidBean {
        private String wId;

        public String getWId() {
            return this.wId;
        }

        public void setWId(String wId) {
            this.wId = wId;
        }

        /**
         * Two WidBeans are equal when their wIds are equal, including when both are null. The
         * canEqual check keeps equality symmetric when a subclass overrides canEqual.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof FineChatOperationService.WidBean)) return false;
            final FineChatOperationService.WidBean other = (FineChatOperationService.WidBean) o;
            if (!other.canEqual((Object) this)) return false;
            final Object this$wId = this.getWId();
            final Object other$wId = other.getWId();
            if (this$wId == null ? other$wId != null : !this$wId.equals(other$wId)) return false;
            return true;
        }

        /**
         * A subclass can override this to refuse equality with plain WidBeans.
         */
        protected boolean canEqual(final Object other) {
            return other instanceof FineChatOperationService.WidBean;
        }

        /**
         * Example: a null wId gives 1*59+43 = 102; otherwise 59 plus the string's hash code.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $wId = this.getWId();
            result = result * PRIME + ($wId == null ? 43 : $wId.hashCode());
            return result;
        }

        /**
         * Prints the wId as it stands, including "null" when it is unset.
         */
        @Override
        public String toString() {
            return "FineChatOperationService.WidBean(wId=" + this.getWId() + ")";
        }
    }
}
