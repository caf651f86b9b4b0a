/*
 * Builds chart result payloads for a conversation query in three ways: the first page of freshly
 * resolved charts, a page turn on one stored chart, and a full recomputation of every chart in a
 * history round. Each path parses a BIResult into ChatResultData, may build field headers, and
 * appends it to the response in chart order. The first-page call stores a ChartDataInfoContext of
 * per-chart paging state on the history round. The slice call reads that state, checks the move
 * against hasNext/hasPrev and, for detail tables, a maximum page, then writes the new position
 * back, so it depends on a prior first-page call for the same query.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.bean.widget.chart.VanChartWidgetBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.api.structure.result.preview.detail.DetailPreviewResult;
import com.solberix.dashboard.api.structure.result.preview.table.VanChartPreviewResult;
import com.solberix.plugin.ai.base.parse.resolver.BIResultParserResolver;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.ChartResolutionParams;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.data.bean.BaseChatPageDataRequest;
import com.solberix.plugin.conversation.data.bean.ChartDataInfoBean;
import com.solberix.plugin.conversation.data.bean.ChartDataInfoContext;
import com.solberix.plugin.conversation.data.bean.ChatResultData;
import com.solberix.plugin.conversation.data.format.FieldsHeaderBuilderContext;
import com.solberix.plugin.conversation.data.format.resolver.FieldsHeaderBuilderResolver;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.dto.chat.ApiChatResponseDTO;
import com.solberix.plugin.conversation.exception.page.AIPageNextError;
import com.solberix.plugin.conversation.exception.page.AIPageNumberError;
import com.solberix.plugin.conversation.exception.page.AIPagePreviousError;
import com.solberix.plugin.conversation.exception.page.AIPageTypeError;
import com.solberix.plugin.conversation.exception.session.AIQueryHistoryRoundNotFoundException;
import com.solberix.plugin.conversation.i18n.utils.ConversationI18nUtils;
import com.solberix.plugin.conversation.service.ChartDataService;
import com.solberix.plugin.conversation.service.ChartTypeService;
import com.solberix.plugin.conversation.service.ChatOperationService;
import com.solberix.plugin.conversation.service.ConversationCalculationService;
import com.solberix.plugin.conversation.service.ConversationSessionService;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.ConversationSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.session.history.ConversationHistoryRound;
import com.solberix.plugin.conversation.session.history.ConversationResolvedChart;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.utils.CollectionUtils;
import com.fr.third.org.apache.commons.lang3.tuple.Pair;
import lombok.Builder;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * 对话引擎 图表数据服务
 *
 */
@AutoBind
public class FineChartDataService implements ChartDataService {

    /**
     * Every collaborator is looked up from ConversationContext when an instance is constructed, so
     * the context must already hold these beans at that point.
     */
    private final ChatOperationService chatOperationService = ConversationContext.getBean(ChatOperationService.class);

    private final ConversationCalculationService conversationCalculationService = ConversationContext.getBean(ConversationCalculationService.class);

    private final BIResultParserResolver biResultParserResolver = ConversationContext.getBean(BIResultParserResolver.class);

    private final FieldsHeaderBuilderResolver fieldsHeaderBuilderResolver = ConversationContext.getBean(FieldsHeaderBuilderResolver.class);

    private final ConversationSessionService sessionService = ConversationContext.getBean(ConversationSessionService.class);

    private final ChartTypeService chartTypeService = ConversationContext.getBean(ChartTypeService.class);

    /**
     * 分页的矩阵数据生成
     *
     * @param chatSessionId      对话的唯一标识id
     * @param userAuthority      用户信息
     * @param aiChatResultDTO    ai封装的对话记录对象
     * @param conversationSession 对话会话信息
     * @return
     */
    @Override
    public ApiChatResponseDTO getMatrixDataPaged(String chatSessionId, UserAuthority userAuthority,
                                                 AIChatResultDTO aiChatResultDTO, ConversationChatSession conversationSession) {
        // When there are no resolved charts the response has no query id and no results, and this
        // call stores no paging context on the history round.
        ApiChatResponseDTO chatResponseDTOs = new ApiChatResponseDTO();
        if (CollectionUtils.isNotEmpty(aiChatResultDTO.getResolvedCharts())) {
            String queryId = aiChatResultDTO.getQueryId();
            chatResponseDTOs.setQueryId(queryId);

            //初始化会话上下文
            ConversationSessionContext conversationSessionContext = initPagedContext(chatSessionId, queryId);

            // Collects one paging state per chart, in the same order as the results appended to
            // the response.
            List<ChartDataInfoBean> chartDataInfoBeanList = new ArrayList<>();
            //所有的图表数据
            for (AIResolvedChartDTO resolvedChartDTO : aiChatResultDTO.getResolvedCharts()) {
                //根据解析意图状态获取图表类型
                ChartType chartType = chartTypeService.getChartType(resolvedChartDTO.getStatus(), resolvedChartDTO.getOriginIntention());
                //处理图表数据
                ChatResultData chatResultData = biResultParserResolver.parse(resolvedChartDTO.getOriginData(), resolvedChartDTO.getWidgetBean());

                //构建字段头部
                FieldsHeaderBuilderContext fieldsHeaderBuilderContext = FieldsHeaderBuilderContext.builder()
                        .dimensions(((TableWidgetBean) resolvedChartDTO.getWidgetBean()).getDimensions())
                        .chartType(ChartType.GROUP_TABLE)
                        .modelId(resolvedChartDTO.getModelId())
                        .chatResultData(chatResultData)
                        .subjectSchemaBean(conversationSessionContext.getSubjectSchemaBean())
                        .build();

                // The builder above casts each widget to TableWidgetBean, so every resolved chart
                // reaching this loop must carry a table widget or a ClassCastException is thrown;
                // headers are built as GROUP_TABLE regardless of the chartType found for the
                // chart.
                fieldsHeaderBuilderResolver.build(fieldsHeaderBuilderContext);
                // The chart id is attached so the client can name this chart in later slice
                // requests, which look the chart up by this id.
                chatResultData.setChartId(resolvedChartDTO.getChartId());

                //设置分页数据
                setResChatResponseDTOs(chatResponseDTOs, chatResultData, chartType, 1);

                //计算最大页数
                int totalPages = 0;
                // totalPages stays 0 for every type except DETAIL_TABLE, whose later moves are
                // clamped to this maximum; other types rely only on hasNext/hasPrev. Worked
                // example: row 45 and size 20 give (45 + 19) / 20 = 3 pages, and a size of 0 or
                // less yields 1.
                if (ChartType.DETAIL_TABLE.equals(chartType)) {
                    // A chart classified as DETAIL_TABLE must carry a DetailPreviewResult as
                    // origin data, otherwise this cast fails.
                    DetailPreviewResult detailPreviewResult = (DetailPreviewResult) resolvedChartDTO.getOriginData();
                    int size = detailPreviewResult.getSize();
                    int row = detailPreviewResult.getRow();
                    totalPages = size <= 0 ? 1 : (row + size - 1) / size;
                }

                //设置分页信息
                ChartDataInfoBean
                        chartDataInfoBean = ChartDataInfoBean
                        .builder()
                        .chartId(resolvedChartDTO.getChartId())
                        .originChartType(chatResultData.getChartType())
                        .hasNext(chatResultData.isHasNext())
                        .hasPrev(chatResultData.isHasPrev())
                        .pageNo(1).maxPageNo(totalPages)
                        .build();
                // The recorded originChartType is the chartType that setResChatResponseDTOs just
                // wrote into chatResultData, not the parser's own value; every chart starts at
                // page 1 with the first page's hasNext/hasPrev.
                chartDataInfoBeanList.add(chartDataInfoBean);
            }

            //设置分页数据
            ChartDataInfoContext chartDataInfoContext = new ChartDataInfoContext(new ArrayList<>(chartDataInfoBeanList));
            // Replaces any context already on the round with a copy of the list, so calling this
            // again for the same query resets every chart to page 1.
            conversationSessionContext.getHistoryRound().setChartDataInfoContext(chartDataInfoContext);
        }
        // Results are in resolved-chart order, one per chart.
        return chatResponseDTOs;
    }

    /**
     * 分页切片
     *
     * @param baseChatPageDataRequest 分页请求
     * @param chatSessionId           对话的唯一标识id
     * @param userAuthority           用户信息
     * @return
     */
    @Override
    public ApiChatResponseDTO getMatrixDataPageSlice(BaseChatPageDataRequest baseChatPageDataRequest, String chatSessionId, UserAuthority userAuthority) {
        String queryId = baseChatPageDataRequest.getQueryId();
        String chartId = baseChatPageDataRequest.getChartId();
        ApiChatResponseDTO chatResponseDTOs = new ApiChatResponseDTO();


        // Throws AIQueryHistoryRoundNotFoundException when the session has no round for this query
        // id.
        ConversationSessionContext conversationSessionContext = initPagedContext(chatSessionId, queryId);
        ConversationHistoryRound historyRound = conversationSessionContext.getHistoryRound();
        chatResponseDTOs.setQueryId(queryId);
        //处理分页信息
        ChartDataInfoContext chartDataInfoContext = historyRound.getChartDataInfoContext();

        // Looking up the chart, validating the move, fetching the page and writing back the new
        // page state all run inside the same withLock callback. The context read above must have
        // been stored by getMatrixDataPaged for this query.
        chartDataInfoContext.withLock(() -> {
            ChartDataInfoBean chartDataInfoBean = chartDataInfoContext.getByChartId(chartId);
            // An unknown chartId returns a response that has the query id but no results, and
            // nothing is thrown.
            if (chartDataInfoBean != null) {
                String pageType = baseChatPageDataRequest.getPageType();
                ChartType chartType = chartDataInfoBean.getOriginChartType();
                // Validation errors for the page type or an unavailable direction are thrown here,
                // before any data is fetched, and the stored state stays unchanged.
                int pageNo = calculateNextPage(chartDataInfoBean, pageType);
                // The type recorded on the first page decides how the page is requested; if this
                // fetch throws, setChartDataInfoPageInfo is skipped and the stored page stays
                // where it was.
                BIResult biResult = turnPageResult(chartType, pageNo, pageType, chatSessionId, queryId, chartDataInfoBean.getChartId(), userAuthority);

                //处理分页数据
                ChatResultData chatResultData = biResultParserResolver.parse(biResult, null);
                // Parsed with a null widget bean and without a header build, unlike the first
                // page; the stored chart id is carried over so the client can keep paging this
                // chart.
                chatResultData.setChartId(chartDataInfoBean.getChartId());

                //设置分页数据
                setResChatResponseDTOs(chatResponseDTOs, chatResultData, chartType, pageNo);

                //设置分页信息
                setChartDataInfoPageInfo(chartDataInfoBean, pageNo, chatResultData.isHasNext(), chatResultData.isHasPrev());
            }
        });
        return chatResponseDTOs;
    }

    /**
     * 上下文不分页的矩阵数据生成 主要是获取会话对应的图表 再对图表所对应的意图成分重新解析成具体的操作意图 进行重新计算 得到具体图表所对结果重新封装给前端
     *
     * @param chatSessionId          对话的唯一标识id
     * @param userAuthority          用户信息
     * @param conversationSession    对话会话信息
     * @param subjectSessionInfo     对话会话信息
     * @param queryId                查询id
     * @return
     */
    @Override
    public ApiChatResponseDTO getMatrixDataFull(String chatSessionId, UserAuthority userAuthority, ConversationChatSession conversationSession, ConversationSubjectSessionInfo subjectSessionInfo, String queryId) {
        // Nothing is stored on the history round here, so this path leaves paging state untouched.
        ApiChatResponseDTO chatResponseDTOs = new ApiChatResponseDTO();

        // The two lists come back index-aligned: the i-th chart type labels the i-th result.
        Pair<List<BIResult>, List<ChartType>> finalResult = initNoPagedContext(chatSessionId, userAuthority, conversationSession, subjectSessionInfo, queryId);

        List<BIResult> biResults = finalResult.getLeft();
        List<ChartType> chartTypeList = finalResult.getRight();

        // Iterates by index so each result is paired with the chart type at the same position.
        for (int i = 0; i < biResults.size(); i++) {
            // Every result is cast to VanChartPreviewResult below, including charts labelled
            // GROUP_TABLE, and headers are built as SERIES_LINE for all of them.
            ChatResultData chatResultData = biResultParserResolver.parse(biResults.get(i), null);
            //构建字段头部
            FieldsHeaderBuilderContext fieldsHeaderBuilderContext = FieldsHeaderBuilderContext.builder()
                    .chartType(ChartType.SERIES_LINE)
                    .vanChartPreviewResult((VanChartPreviewResult) biResults.get(i))
                    .chatResultData(chatResultData)
                    .build();
            fieldsHeaderBuilderResolver.build(fieldsHeaderBuilderContext);

            // Every chart is reported as page 1 because this path returns full, unpaged data.
            setResChatResponseDTOs(chatResponseDTOs, chatResultData, chartTypeList.get(i), 1);
        }

        return chatResponseDTOs;
    }


    /**
     * 初始化会话上下文
     *
     * @param chatSessionId 对话的唯一标识id
     * @param queryId       查询id
     * @return 初始化的会话上下文数据
     */
    private ConversationSessionContext initPagedContext(String chatSessionId, String queryId) {
        // Loads the session through the session service and reads the subject schema for this
        // query; the schema feeds header building in the paged flow.
        ConversationSession conversationSession =
                sessionService.getConversationChatSession(chatSessionId);
        SubjectSchemaBean subjectSchemaBean =
                conversationSession.getConversationSubjectInfoByQueryId(queryId).getSchemaBean();
        // A missing round stops the request with AIQueryHistoryRoundNotFoundException, carrying
        // the query id.
        ConversationHistoryRound historyRound =
                        conversationSession
                                .getHistoryRoundByQueryId(queryId)
                                .orElseThrow(
                                        () ->
                                                new AIQueryHistoryRoundNotFoundException(queryId));
        // Bundles schema and round so callers resolve both with one lookup.
        return ConversationSessionContext.builder()
                .subjectSchemaBean(subjectSchemaBean)
                .historyRound(historyRound)
                .build();
    }

    /**
     * 初始化无分页的矩阵数据生成
     *
     * @param chatSessionId          对话的唯一标识id
     * @param userAuthority          用户信息
     * @param conversationSession    对话信息
     * @param subjectSessionInfo     对话当前会话信息
     * @param queryId                查询id
     * @return
     */
    private Pair<List<BIResult>, List<ChartType>> initNoPagedContext(String chatSessionId, UserAuthority userAuthority,
                                                                     ConversationChatSession conversationSession,
                                                                     ConversationSubjectSessionInfo subjectSessionInfo, String queryId) {
        // Unlike initPagedContext, the round comes from the session passed in rather than from the
        // session service.
        ConversationHistoryRound historyRound =
                        conversationSession
                                .getHistoryRoundByQueryId(queryId)
                                .orElseThrow(
                                        () ->
                                                new AIQueryHistoryRoundNotFoundException(queryId));
        // Filled in step with biResults, one entry per resolved chart of the round.
        List<ChartType> chartTypeList = new ArrayList<>();
        List<BIResult> biResults = new ArrayList<>();
        //遍历历史会话记录中的所有图表
        for (ConversationResolvedChart resolvedChart : historyRound.getResolvedCharts()) {
            ChartType chartType;
            // Any widget that is not a VanChartWidgetBean is labelled GROUP_TABLE; chart widgets
            // are mapped from their type name, and an unmapped name leaves a null entry in the
            // list.
            if (!(resolvedChart.getWidgetBean() instanceof VanChartWidgetBean)) {
                chartType = ChartType.GROUP_TABLE;
            } else {
                //将返回的字符串类型的图表类型转换成枚举类型
                chartType = chartTypeConvert(((VanChartWidgetBean) resolvedChart.getWidgetBean()).getChartType());
            }

            //构建图表解析所需数据
            ChartResolutionParams params = ChartResolutionParams
                    .builder()
                    .status(IntentionStatus.INTENT_PASS)
                    .intention(resolvedChart.getIntention())
                    .conversationSession(conversationSession)
                    .subjectSessionInfo(subjectSessionInfo)
                    .modelId(historyRound.getModelId())
                    .chartType(ChartType.SERIES_LINE)
                    .userAuthority(userAuthority)
                    .query(historyRound.getOriginQuery().getQuery())
                    .parsedQuery(resolvedChart.getQuery())
                    .locale(ConversationI18nUtils.getLanguage(userAuthority.getUserId()))
                    .build();

            //获取图表的实际的数据结果
            AIResolvedChartDTO aiResolvedChartDTO = conversationCalculationService.getAiResolvedChartDTO(params);
            // Each chart is recalculated with status INTENT_PASS and SERIES_LINE as the requested
            // type; the type chosen above only labels the result and does not affect the
            // calculation.
            biResults.add(aiResolvedChartDTO.getOriginData());
            // Added after the result so both lists keep the same length and order.
            chartTypeList.add(chartType);
        }

        //通过Pair封装返回
        return Pair.of(biResults, chartTypeList);
    }

    /**
     * 计算出下一页的值
     *
     * @param chartDataInfoBean 分页数据
     * @param pageType          分页类型
     * @return
     */
    private int calculateNextPage(ChartDataInfoBean chartDataInfoBean, String pageType) {
        //验证 pageType 和 hasNext hasPrev
        validatePageTypeAndHasNextOrPrev(pageType, chartDataInfoBean.isHasNext(), chartDataInfoBean.isHasPrev());

        // DETAIL_TABLE moves are clamped to maxPageNo, for example page 3 of 3 with hasNext still
        // true gives min(4, 3) = 3; other types simply add or subtract one.
        ChartType chartType = chartDataInfoBean.getOriginChartType();
        //明细表需要按最大页码校验页码
        return ChartType.DETAIL_TABLE.equals(chartType)
                ? validateAndAdjustDetailPageNo(pageType, chartDataInfoBean.getMaxPageNo(), chartDataInfoBean.getPageNo())
                : "NEXT".equals(pageType) ? chartDataInfoBean.getPageNo() + 1 : chartDataInfoBean.getPageNo() - 1;
    }

    /**
     * 获取翻页的结果数据
     *
     * @param chartType       历史图表的类型
     * @param pageNo          页码
     * @param pageType        下一页/上一页
     * @param chatSessionId   对话的唯一标识id
     * @param queryId         查询id
     * @param chartId         图表id
     * @param userAuthority   用户信息
     * @return
     */
    private BIResult turnPageResult(ChartType chartType, int pageNo,
                                    String pageType, String chatSessionId, String queryId, String chartId, UserAuthority userAuthority) {
        // Detail tables request the exact target page number.
        if (ChartType.DETAIL_TABLE.equals(chartType)) {
            // Passes pageNo as the page argument of getPageData.
            return chatOperationService.getPageData(chatSessionId, queryId, pageNo, chartId, userAuthority);
        } else {
            // Other types pass an operator code in the page argument instead of a page number: 4
            // for NEXT and 3 for PREV.
            int pageOperator = "NEXT".equals(pageType) ? 4 : 3;
            return chatOperationService.getPageData(chatSessionId, queryId, pageOperator, chartId, userAuthority);
        }
    }

    /**
     * 将字符串类型的图表类型转换成枚举类型
     *
     * @param chartType 初始的字符串数据
     * @return
     */
    private ChartType chartTypeConvert(String chartType) {
        // A null name makes the String switch throw NullPointerException rather than reach
        // default.
        switch (chartType) {
            // Names are matched exactly and case-sensitively; seven names are mapped.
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
            // Any other name, for example a differently cased one, returns null and becomes a null
            // chart type downstream.
            default:
                return null;
        }
    }

    /**
     * 明细表的页码校验
     *
     * @param pageType   下一页/上一页
     * @param maxPageNo  最大页码
     * @param curPageNo  当前页
     * @return
     */
    private static int validateAndAdjustDetailPageNo(String pageType, int maxPageNo, int curPageNo) {
        //计算出调整后的值
        int resPageNo = "NEXT".equals(pageType) ? curPageNo + 1 : curPageNo - 1;
        // Moving PREV from page 1 gives 0 and throws AIPageNumberError; the lower bound is
        // enforced even though hasPrev has already been checked.
        if (resPageNo <= 0) {
            throw new AIPageNumberError(String.format("Page number should be greater than %d", 0));
        }
        // The upper bound is clamped instead of rejected, so NEXT past the last page repeats the
        // last page.
        return Math.min(resPageNo, maxPageNo);
    }

    /**
     * 设置分页数据
     *
     * @param chatResponseDTOs 分页的对象
     * @param chatResultData   图表结果
     * @param chartType        图表类型
     * @param pageNo           页码
     */
    private static void setResChatResponseDTOs(ApiChatResponseDTO chatResponseDTOs, ChatResultData chatResultData, ChartType chartType, int pageNo) {
        // Overwrites whatever chart type the parser set with the caller's type, which later
        // becomes the stored originChartType.
        chatResultData.setChartType(chartType);
        // Page number shown to the client; the full path always passes 1.
        chatResultData.setPageNo(pageNo);
        // Appends rather than replaces, so results keep the caller's loop order.
        chatResponseDTOs.getResults().add(chatResultData);
    }

    /**
     * 设置图表分页数据
     *
     * @param chartDataInfoBean 图表分页数据
     * @param pageNo            页码
     * @param hasNext           是否有下一页
     * @param hasPrev           是否有上一页
     */
    private static void setChartDataInfoPageInfo(ChartDataInfoBean chartDataInfoBean, int pageNo, boolean hasNext, boolean hasPrev) {
        // Only reached after the page fetch succeeded, so stored flags always describe a page that
        // was actually returned.
        chartDataInfoBean.setHasNext(hasNext);
        // Taken from the newly parsed page, so the next slice request is validated against it.
        chartDataInfoBean.setHasPrev(hasPrev);
        // Written last, together with the flags, inside the withLock callback of the slice
        // request.
        chartDataInfoBean.setPageNo(pageNo);
    }

    /**
     * 校验分页的数据
     *
     * @param pageType  下一页/上一页
     * @param hasNext   是否有下一页
     * @param hasPrev   是否有上一页
     */
    private void validatePageTypeAndHasNextOrPrev(String pageType, boolean hasNext, boolean hasPrev) {
        // Only the exact strings NEXT and PREV are accepted; the type is checked before either
        // direction.
        if (!"NEXT".equals(pageType) && !"PREV".equals(pageType)) {
            // Rejects anything else, including null, with AIPageTypeError.
            throw new AIPageTypeError("Invalid pageType: " + pageType);
        }
        // Uses the hasNext value stored from the previously returned page.
        if ("NEXT".equals(pageType) && !hasNext) {
            // Raised before any fetch, so the stored position stays on the last page.
            throw new AIPageNextError("No next page available");
        }
        // Mirrors the NEXT check using the stored hasPrev value.
        if ("PREV".equals(pageType) && !hasPrev) {
            // Raised before any fetch, leaving the stored page state unchanged.
            throw new AIPagePreviousError("No previous page available");
        }
    }

    /**
     * 会话上下文的具体实体类
     *
     */
    @Data
    @Builder
    private static class ConversationSessionContext {

        /**
         * 主题模型结构信息
         */
        private SubjectSchemaBean subjectSchemaBean;
        /**
         * 历史会话记录
         */
        private ConversationHistoryRound historyRound;
    }

}
