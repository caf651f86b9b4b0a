/*
 * Builds matrix-style data responses for chart answers in a conversation, in paged and full form.
 * getMatrixDataPaged takes the single resolved chart of a query, re-requests non-table charts as a
 * group table, parses the BI result and builds its field headers. It then stores first-page state
 * in the query's history round as a ChartDataInfoContext. getMatrixDataPageSlice later reads that
 * state, works out the requested page, fetches it and writes the new page state back, so it relies
 * on a prior paged call for the same queryId. getMatrixDataFull instead recomputes every intention
 * of the session's last round as a series line result and returns all of them at page 1.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.chart.VanChartWidgetBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.api.structure.result.preview.detail.DetailPreviewResult;
import com.solberix.dashboard.api.structure.result.preview.table.VanChartPreviewResult;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.data.bean.BaseChatPageDataRequest;
import com.solberix.plugin.conversation.data.bean.ChartDataInfoBean;
import com.solberix.plugin.conversation.data.bean.ChartDataInfoContext;
import com.solberix.plugin.conversation.data.bean.ChatResultData;
import com.solberix.plugin.conversation.data.format.FieldsHeaderBuilderContext;
import com.solberix.plugin.conversation.data.format.resolver.FieldsHeaderBuilderResolver;
import com.solberix.plugin.conversation.data.parse.resolver.BIResultParserResolver;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.dto.chat.ApiChatResponseDTO;
import com.solberix.plugin.conversation.exception.page.AIPageNextError;
import com.solberix.plugin.conversation.exception.page.AIPageNumberError;
import com.solberix.plugin.conversation.exception.page.AIPagePreviousError;
import com.solberix.plugin.conversation.exception.page.AIPageTypeError;
import com.solberix.plugin.conversation.exception.session.AIHistoryRoundNotFoundException;
import com.solberix.plugin.conversation.exception.session.AISessionNotExistException;
import com.solberix.plugin.conversation.exception.session.AISessionNotFocusSubjectException;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.service.ChartDataService;
import com.solberix.plugin.conversation.service.ChatOperationService;
import com.solberix.plugin.conversation.service.ConversationCalculationService;
import com.solberix.plugin.conversation.session.ConversationSession;
import com.solberix.plugin.conversation.session.ConversationSessionManager;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.session.FineConversationSessionHistoryRound;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.utils.CollectionUtils;
import com.fr.third.org.apache.commons.lang3.tuple.Pair;
import lombok.Builder;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * Collaborators are looked up from ConversationContext in field initializers, so that context must
 * be able to supply these beans before an instance is constructed.
 */
@AutoBind
public class FineChartDataService implements ChartDataService {

    private final ChatOperationService chatOperationService = ConversationContext.getBean(ChatOperationService.class);

    private final ConversationCalculationService conversationCalculationService = ConversationContext.getBean(ConversationCalculationService.class);

    private final BIResultParserResolver biResultParserResolver = ConversationContext.getBean(BIResultParserResolver.class);

    private final FieldsHeaderBuilderResolver fieldsHeaderBuilderResolver = ConversationContext.getBean(FieldsHeaderBuilderResolver.class);

    /**
     * Fills the response only when there is exactly one resolved chart; with none or several it
     * returns an empty response without a query id.
     */
    @Override
    public ApiChatResponseDTO getMatrixDataPaged(String chatSessionId, UserAuthority userAuthority, AIChatResultDTO aiChatResultDTO, ConversationSession conversationSession) {
        ApiChatResponseDTO chatResponseDTOs = new ApiChatResponseDTO();
        if (CollectionUtils.isNotEmpty(aiChatResultDTO.getResolvedCharts())) {
            List<ChartDataInfoBean> chartDataInfoBeanList = new ArrayList<>();
            if (aiChatResultDTO.getResolvedCharts().size() == 1) {
                String queryId = aiChatResultDTO.getQueryId();
                AIResolvedChartDTO resolvedChartDTO = aiChatResultDTO.getResolvedCharts().get(0);
                chatResponseDTOs.setQueryId(queryId);
                ChartType chartType = resolvedChartDTO.getChartType();
                // Resolved before any chart type change, so a missing session, focus subject or
                // history round throws before any data is requested.
                ConversationSessionContext conversationSessionContext = initPagedContext(chatSessionId, queryId);
                // Any chart other than a group or detail table is recalculated as a group table,
                // but the local chartType keeps the original type, which is what the response and
                // the stored page state report.
                if (!ChartType.GROUP_TABLE.equals(chartType)
                        && !ChartType.DETAIL_TABLE.equals(chartType)) {
                    AIChatResultDTO groupTableResult = chatOperationService.changeChartType(ChartType.GROUP_TABLE, chatSessionId, queryId,
                            userAuthority, resolvedChartDTO.getStatus(), resolvedChartDTO.getModelId(), resolvedChartDTO.getChartId());
                    resolvedChartDTO = groupTableResult.getResolvedCharts().get(0);

                }
                ChatResultData chatResultData = biResultParserResolver.parse(resolvedChartDTO.getData());
                // The cast requires the resolved widget to be a TableWidgetBean, and headers are
                // always built with GROUP_TABLE, even when the original chart is a detail table.
                FieldsHeaderBuilderContext fieldsHeaderBuilderContext = FieldsHeaderBuilderContext.builder()
                        .dimensions(((TableWidgetBean) resolvedChartDTO.getWidgetBean())
                                .getDimensions())
                        .chartType(ChartType.GROUP_TABLE)
                        .modelId(resolvedChartDTO.getModelId())
                        .chatResultData(chatResultData)
                        .subjectSchemaBean(conversationSessionContext.getSubjectSchemaBean())
                        .build();
                fieldsHeaderBuilderResolver.build(fieldsHeaderBuilderContext);
                // The first response is always page 1.
                setResChatResponseDTOs(chatResponseDTOs, chatResultData, chartType, 1);

                // Only detail tables get a page count, by ceiling division: 45 rows with page size
                // 20 give (45 + 19) / 20 = 3. Every other type keeps 0, and its paging is driven
                // by the hasNext and hasPrev flags alone.
                int totalPages = 0;
                if (ChartType.DETAIL_TABLE.equals(chartType)) {
                    DetailPreviewResult detailPreviewResult = (DetailPreviewResult) resolvedChartDTO.getData();
                    totalPages = (detailPreviewResult.getRow() + detailPreviewResult.getSize() - 1) / detailPreviewResult.getSize();
                }
                // chatResultData's chart type was already overwritten with the original chartType
                // by setResChatResponseDTOs, so originChartType records the chart type from before
                // the group-table conversion.
                ChartDataInfoBean chartDataInfoBean = ChartDataInfoBean.builder()
                        .originChartType(chatResultData.getChartType())
                        .hasNext(chatResultData.isHasNext())
                        .hasPrev(chatResultData.isHasPrev())
                        .pageNo(1)
                        .maxPageNo(totalPages)
                        .build();
                chartDataInfoBeanList.add(chartDataInfoBean);
                ChartDataInfoContext chartDataInfoContext = new ChartDataInfoContext(new ArrayList<>(chartDataInfoBeanList));
                // Page state is kept only when the round is a FineConversationSessionHistoryRound;
                // for any other round type nothing is stored.
                if (conversationSessionContext.getHistoryRound() instanceof FineConversationSessionHistoryRound) {
                    ((FineConversationSessionHistoryRound) conversationSessionContext.getHistoryRound()).setChartDataInfoContext(chartDataInfoContext);
                }
            }
        }
        return chatResponseDTOs;
    }

    /**
     * Unlike the paged call, the history round is cast to FineConversationSessionHistoryRound
     * without a check, so this method expects a round created by this implementation.
     */
    @Override
    public ApiChatResponseDTO getMatrixDataPageSlice(BaseChatPageDataRequest baseChatPageDataRequest, String chatSessionId, UserAuthority userAuthority) {
        String queryId = baseChatPageDataRequest.getQueryId();
        ApiChatResponseDTO chatResponseDTOs = new ApiChatResponseDTO();

        ConversationSessionContext conversationSessionContext = initPagedContext(chatSessionId, queryId);
        ConversationSession.HistoryRound historyRound = conversationSessionContext.getHistoryRound();
        chatResponseDTOs.setQueryId(queryId);

        ChartDataInfoContext chartDataInfoContext = ((FineConversationSessionHistoryRound) historyRound).getChartDataInfoContext();
        // Reading the current page, fetching the next one and writing the new page state all run
        // inside withLock on the shared context.
        chartDataInfoContext.withLock(() -> {
            List<ChartDataInfoBean> dataInfo = chartDataInfoContext.getDataInfo();
            // Without stored page state, the response carries only the query id.
            if (!CollectionUtils.isEmpty(dataInfo)) {
                String pageType = baseChatPageDataRequest.getPageType();
                // Only the first stored bean is paged, matching the single chart that
                // getMatrixDataPaged records.
                ChartDataInfoBean chartDataInfoBean = dataInfo.get(0);
                ChartType chartType = chartDataInfoBean.getOriginChartType();
                // Throws a page error before any data is fetched if the page type is invalid or
                // the requested direction is unavailable.
                int pageNo = calculateNextPage(chartDataInfoBean, pageType);
                BIResult biResult = turnPageResult(chartType, pageNo, pageType, chatSessionId, queryId, userAuthority);
                ChatResultData chatResultData = biResultParserResolver.parse(biResult);
                setResChatResponseDTOs(chatResponseDTOs, chatResultData, chartType, pageNo);
                // The stored page number and flags are updated only after the fetch and parse
                // succeed, so a failing fetch leaves the previous page state in place.
                setChartDataInfoPageInfo(chartDataInfoBean, pageNo, chatResultData.isHasNext(), chatResultData.isHasPrev());
            }
        });
        return chatResponseDTOs;
    }

    /**
     * Does no paging: every result is reported at page 1, and the two lists from
     * initNoPagedContext are read in parallel by index.
     */
    @Override
    public ApiChatResponseDTO getMatrixDataFull(String chatSessionId, UserAuthority userAuthority, ConversationSession conversationSession) {
        ApiChatResponseDTO chatResponseDTOs = new ApiChatResponseDTO();
        Pair<List<BIResult>, List<ChartType>> finalResult = initNoPagedContext(chatSessionId, userAuthority, conversationSession);
        List<BIResult> biResults = finalResult.getLeft();
        List<ChartType> chartTypeList = finalResult.getRight();
        for (int i = 0; i < biResults.size(); i++) {
            ChatResultData chatResultData = biResultParserResolver.parse(biResults.get(i));
            // Each result was computed as a SERIES_LINE chart, so it is cast to
            // VanChartPreviewResult for header building.
            FieldsHeaderBuilderContext fieldsHeaderBuilderContext = FieldsHeaderBuilderContext.builder()
                    .chartType(ChartType.SERIES_LINE)
                    .vanChartPreviewResult((VanChartPreviewResult) biResults.get(i))
                    .chatResultData(chatResultData)
                    .build();
            fieldsHeaderBuilderResolver.build(fieldsHeaderBuilderContext);
            setResChatResponseDTOs(chatResponseDTOs, chatResultData, chartTypeList.get(i), 1);
        }

        return chatResponseDTOs;
    }

    /**
     * Resolves the session, the schema of its focusing subject and the history round for queryId,
     * each missing piece raising its own exception.
     */
    private ConversationSessionContext initPagedContext(String chatSessionId, String queryId) {
        ConversationSession conversationSession = ConversationContext.getBean(ConversationSessionManager.class)
                .getSession(chatSessionId)
                .orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        SubjectSchemaBean subjectSchemaBean = conversationSession.getFocusingSubject()
                .map(ConversationSubjectSessionInfo::getSchemaBean)
                .orElseThrow(AISessionNotFocusSubjectException::new);
        ConversationSession.HistoryRound historyRound = conversationSession.getHistoryRoundByQueryId(queryId)
                .orElseThrow(() -> new AIHistoryRoundNotFoundException(queryId));
        return ConversationSessionContext.builder()
                .subjectSchemaBean(subjectSchemaBean)
                .historyRound(historyRound)
                .build();

    }

    /**
     * Works on the session's last round rather than a query id, and the not-found exception
     * carries the session id. Intentions and widget beans are matched by index, so the widget list
     * must be at least as long as the intention list.
     */
    private Pair<List<BIResult>, List<ChartType>> initNoPagedContext(String chatSessionId, UserAuthority userAuthority, ConversationSession conversationSession) {
        ConversationSession.HistoryRound historyRound = conversationSession.getLastRound()
                .orElseThrow(() -> new AIHistoryRoundNotFoundException(chatSessionId));
        List<Intention> intentionList = historyRound.getIntentionList();
        List<WidgetBean> widgetBeanList = historyRound.getWidgetBeanList();
        List<ChartType> chartTypeList = new ArrayList<>();
        List<BIResult> biResults = new ArrayList<>();
        for (int i = 0; i < intentionList.size(); i++) {
            ChartType chartType;
            // Widgets that are not VanChartWidgetBean are labelled GROUP_TABLE; VanChart widgets
            // keep their own type through chartTypeConvert.
            if (!(widgetBeanList.get(i) instanceof VanChartWidgetBean)) {
                chartType = ChartType.GROUP_TABLE;
            } else {
                chartType = chartTypeConvert(((VanChartWidgetBean) widgetBeanList.get(i)).getChartType());
            }
            // Recomputes the data for each intention as a SERIES_LINE chart with INTENT_PASS
            // status, whatever the labelled chart type is.
            AIResolvedChartDTO aiResolvedChartDTO = conversationCalculationService.getAiResolvedChartDTO(IntentionStatus.INTENT_PASS, intentionList.get(i),
                    conversationSession, historyRound.getModelId(), null, null,
                    null, null, ChartType.SERIES_LINE, userAuthority,
                    historyRound.getQuery().getQuery(), false);
            biResults.add(aiResolvedChartDTO.getData());
            chartTypeList.add(chartType);
        }
        return Pair.of(biResults, chartTypeList);
    }

    /**
     * 计算并返回下一要加载的页码。
     *
     * @param chartDataInfoBean 图表/表格页数据， 包含当前页码， 总页数
     * @param pageType NEXT - 下一页 PREV - 上一页
     * @return 下一要加载的页码
     */
    private int calculateNextPage(ChartDataInfoBean chartDataInfoBean, String pageType) {
        // The direction is checked against the stored flags first. After that, a non-detail chart
        // just moves one step: page 2 gives 3 for NEXT and 1 for PREV.
        validatePageTypeAndHasNextOrPrev(pageType, chartDataInfoBean.isHasNext(), chartDataInfoBean.isHasPrev());
        ChartType chartType = chartDataInfoBean.getOriginChartType();
        if (ChartType.DETAIL_TABLE.equals(chartType)) {
            // Detail tables also get a lower bound and are clamped to their page count.
            return validateAndAdjustDetailPageNo(pageType, chartDataInfoBean.getMaxPageNo(), chartDataInfoBean.getPageNo());
        } else {
            return "NEXT".equals(pageType) ? chartDataInfoBean.getPageNo() + 1 : chartDataInfoBean.getPageNo() - 1;
        }
    }

    /**
     * Detail tables are fetched by absolute page number. Other charts pass 4 for NEXT and 3 for
     * PREV in the page argument instead of a page number, so the computed pageNo does not reach
     * the service for them.
     */
    private BIResult turnPageResult(ChartType chartType, int pageNo, String pageType, String chatSessionId, String queryId, UserAuthority userAuthority) {
        if (ChartType.DETAIL_TABLE.equals(chartType)) {
            return chatOperationService.getPageData(chatSessionId, queryId, pageNo, null, userAuthority);
        } else {
            int pageOperator = "NEXT".equals(pageType) ? 4 : 3;
            return chatOperationService.getPageData(chatSessionId, queryId, pageOperator, null, userAuthority);
        }
    }

    /**
     * Maps the chart type names of a VanChart widget to ChartType. Any unlisted name returns null,
     * and that null becomes the chart type reported for that result.
     */
    private ChartType chartTypeConvert(String chartType) {
        switch (chartType) {
            case "seriesLine":
                return ChartType.SERIES_LINE;
            case "sliceLine":
                return ChartType.SLICE_LINE;
            case "pie":
                return ChartType.PIE;
            case "kpiCard":
                return ChartType.KPI;
            case "point":
                return ChartType.POINT;
            case "seriesColumn":
                return ChartType.SERIES_COLUMN;
            case "sliceColumn":
                return ChartType.SLICE_COLUMN;
            default:
                return null;
        }
    }

    /**
     * Steps one page and clamps to maxPageNo. With current 3 and max 3, NEXT gives 4, clamped to
     * 3. With current 1, PREV gives 0 and throws AIPageNumberError.
     */
    private static int validateAndAdjustDetailPageNo(String pageType, int maxPageNo, int curPageNo) {
        int resPageNo = "NEXT".equals(pageType) ? curPageNo + 1 : curPageNo - 1;
        if (resPageNo <= 0) {
            throw new AIPageNumberError(String.format("Page number should be greater than %d", 0));
        }
        return Math.min(resPageNo, maxPageNo);
    }

    /**
     * Mutates the parsed data in place before appending it, so callers that read chatResultData
     * afterwards see the chart type and page number set here.
     */
    private static void setResChatResponseDTOs(ApiChatResponseDTO chatResponseDTOs, ChatResultData chatResultData, ChartType chartType, int pageNo) {
        chatResultData.setChartType(chartType);
        chatResultData.setPageNo(pageNo);
        chatResponseDTOs.getResults().add(chatResultData);
    }

    /**
     * Writes the new position into the stored bean, which the next slice request reads.
     */
    private static void setChartDataInfoPageInfo(ChartDataInfoBean chartDataInfoBean, int pageNo, boolean hasNext, boolean hasPrev) {
        chartDataInfoBean.setHasNext(hasNext);
        chartDataInfoBean.setHasPrev(hasPrev);
        chartDataInfoBean.setPageNo(pageNo);
    }

    /**
     * The page type is checked before availability, so an unknown type always raises
     * AIPageTypeError even when both flags are false.
     */
    private void validatePageTypeAndHasNextOrPrev(String pageType, boolean hasNext, boolean hasPrev) {
        if (!("NEXT".equals(pageType) || "PREV".equals(pageType))) {
            throw new AIPageTypeError("Invalid pageType: " + pageType);
        }

        if ("NEXT".equals(pageType) && !hasNext) {
            throw new AIPageNextError("No next page available");
        }

        if ("PREV".equals(pageType) && !hasPrev) {
            throw new AIPagePreviousError("No previous page available");
        }
    }


    /**
     * Carries the focusing subject's schema and the matched history round from initPagedContext to
     * the paged methods.
     */
    @Data
    @Builder
    private static class ConversationSessionContext {
        private SubjectSchemaBean subjectSchemaBean;
        private ConversationSession.HistoryRound historyRound;
    }
}
