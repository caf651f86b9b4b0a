/*
 * Prepares metric attribution inputs from the "resolvedChart" value, which must already be in the
 * task context, stores them back into the context and reports progress over the server-sent event
 * stream. realExecute reads the focusing subject, derives the model id and its transfer id, the
 * main metric field id and the analysis field combinations. It then builds two
 * MetricAttributionBean objects through setExtraInfoInMetricAttribution and stores them under
 * "top20MetricAttribution" and "bottom20MetricAttribution". A second pair built from combined
 * field combinations is stored only when "aiChatResultDTO" lists a combination attribution tab.
 * Missing inputs abort with an exception, and values already put into the context stay there.
 */
package com.solberix.plugin.conversation.task.attribution;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.plugin.ai.base.dto.reponse.RetrievalResponseDTO;
import com.solberix.plugin.ai.base.model.intent.Calculation;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.intent.IntentionUtils;
import com.solberix.plugin.ai.base.model.intent.MetricModel;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.ai.base.task.TaskContext;
import com.solberix.plugin.ai.base.task.impl.AbstractTask;
import com.solberix.plugin.chat.dashboard.dto.retrieval.TaskStatus;
import com.solberix.plugin.conversation.attribution.AnalysisFieldCombinationsSelector;
import com.solberix.plugin.conversation.attribution.FieldCombination;
import com.solberix.plugin.conversation.bean.attribution.MetricAttributionBean;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.attribution.AttributionTabType;
import com.solberix.plugin.conversation.dto.attribution.AttributionType;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.exception.session.AISessionNotFocusSubjectException;
import com.solberix.plugin.conversation.service.helper.AttributionResultHelper;
import com.solberix.plugin.conversation.service.impl.FineAttributionCalculationService;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.utils.CollectionUtils;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * 负责计算影响因子排上下20数据的任务
 * <p>
 * 该类用于执行影响因子计算任务，主要负责从会话中提取必要信息（如主题、模型、数据等），
 * 并调用相应方法计算指标归因数据（排上20和排下20），最终将结果存储到上下文中，
 * 方便后续的归因计算服务使用。
 * <p>
 */
public class AttributionFactorCalculationTask extends AbstractTask {

    // 分析字段组合选择器，用于选择归因分析的字段组合
    private final AnalysisFieldCombinationsSelector analysisFieldCombinationsSelector = ConversationContext.getBean(AnalysisFieldCombinationsSelector.class);

    /**
     * 执行具体的任务逻辑
     * <p>
     * 从会话中获取主题和模型信息，准备计算指标归因的必要参数，并生成排上20和排下20的归因数据，
     * 最后将结果保存到上下文中。
     *
     * @param context 任务上下文，包含会话、用户权限等信息
     * @throws Exception 执行过程中可能抛出的异常
     */
    @Override
    protected void realExecute(TaskContext context) throws Exception {
        // 将上下文的会话转换为ConversationChatSession类型
        ConversationChatSession conversationSession = (ConversationChatSession) context.getSession();
        // User authority goes to both field-combination selections. Two schema sources are in
        // play. The focusing subject's schema is passed to the selector and to every bean. The
        // subject info looked up again by the same id is searched by getTransferModelId and
        // getMainMetricId. getTransferModelId matches the chart's model id against that schema's
        // models. If the match needsModelIdTransfer, its transfer id is used, otherwise the chart
        // id itself. No match throws.
        UserAuthority userAuthority = context.getUserAuthority();

        // 会话对应的主题域ConversationSubjectSessionInfo
        ConversationSubjectSessionInfo conversationSubjectSessionInfo
                = conversationSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new);
        // 获取用于生成图表的核心信息对象
        AIResolvedChartDTO aiResolvedChartDTO
                = context.<AIResolvedChartDTO>getContextValue("resolvedChart").orElseThrow(() -> new RuntimeException("resolvedChart is missing"));
        // 获取模型的Schema类
        SubjectSchemaBean schemaBean = conversationSubjectSessionInfo.getSchemaBean();

        // 获取会话当前关注的主题ID
        String subjectId = conversationSubjectSessionInfo.getSubjectId();
        // 根据主题ID获取对应的主题会话信息
        ConversationSubjectSessionInfo subjectSessionInfo = conversationSession.getConversationSubjectInfoBySubjectId(subjectId);

        // 获取组件信息
        WidgetBean widgetBean = aiResolvedChartDTO.getWidgetBean();
        // 获取当前查询使用的意图
        Intention intention = aiResolvedChartDTO.getOriginIntention();
        // 获取查询归因的类型
        AttributionType attributionType = IntentionUtils.getAttributionType(intention, IntentionStatus.INTENTION_ATTRIBUTION_ANALYSIS);
        // A null attribution type ends the task before any context value is written. Later only
        // FLUCTUATION is told apart from the other types, through isFluctuation, which drives both
        // the descending check and the click metrics.
        if (attributionType == null) {
            throw new RuntimeException("Not support attribution type in intention");
        }
        // 获取模型ID
        String modelId = aiResolvedChartDTO.getModelId();
        // 根据模型ID获取转换后的模型ID
        String transferModelId = getTransferModelId(aiResolvedChartDTO, subjectSessionInfo);

        // 放置模型ID
        context.putContextValue("modelId", modelId);
        // 放置转换后的模型ID
        context.putContextValue("transferModelId", transferModelId);

        // 获取图表的原始数据
        BIResult data = aiResolvedChartDTO.getOriginData();
        // 获取当前查询使用的主要度量指标ID
        String mainMetricId = getMainMetricId(intention, transferModelId, subjectSessionInfo);
        // 判断归因类型是否是波动
        boolean isFluctuation = attributionType == AttributionType.FLUCTUATION;
        // 判断图表返回的数据是否按照降序展现
        boolean isDescTables = AttributionResultHelper.isDescTables(isFluctuation, data);
        // 获取组装好的归因分析的字段组合
        List<FieldCombination> fieldCombinations = analysisFieldCombinationsSelector.select(mainMetricId, transferModelId, userAuthority, schemaBean, false);

        // 排上20
        int topN = isDescTables ? FineAttributionCalculationService.TOP_N_LIMIT_COUNT : FineAttributionCalculationService.BOTTOM_N_LIMIT_COUNT;

        // 排上20
        MetricAttributionBean top20MetricAttributionBean = new MetricAttributionBean();
        // 为排上20对象设置额外信息
        setExtraInfoInMetricAttribution(top20MetricAttributionBean, widgetBean, transferModelId, fieldCombinations,
                intention, topN, schemaBean, isFluctuation, data, context.getLocale());
        // 将排上20数据保存到上下文中
        context.putContextValue("top20MetricAttribution", top20MetricAttributionBean);

        // 排下20
        int bottomN = isDescTables ? FineAttributionCalculationService.BOTTOM_N_LIMIT_COUNT : FineAttributionCalculationService.TOP_N_LIMIT_COUNT;

        // 排下20
        MetricAttributionBean bottom20MetricAttributionBean = new MetricAttributionBean();
        // 为排下20对象设置额外信息
        setExtraInfoInMetricAttribution(bottom20MetricAttributionBean, widgetBean, transferModelId, fieldCombinations, intention, bottomN, schemaBean, isFluctuation, data, context.getLocale());
        // 将排下20数据保存到上下文中
        context.putContextValue("bottom20MetricAttribution", bottom20MetricAttributionBean);

        // A missing "aiChatResultDTO", or one without an attribution result, simply skips the
        // combined pair and is not an error.
        AIChatResultDTO aiChatResult = context.<AIChatResultDTO>getContextValue("aiChatResultDTO").orElse(null);
        // 只有归因结果包含组合归因页签时，才需要组合影响因子的排上下20数据
        if (aiChatResult != null && aiChatResult.getAttributionResult() != null) {
            // The tab list is used directly, so an attribution result must carry a non-null list
            // here.
            List<AttributionTabType> attributionTabs = aiChatResult.getAttributionResult().getAttributionTabs();
            // Only the COMBINATION_ATTRIBUTION tab triggers the second selection, which passes
            // true instead of false to select. The plain and combined beans differ only in the
            // field combinations they are built from.
            if (attributionTabs.contains(AttributionTabType.COMBINATION_ATTRIBUTION)) {
                // 获取组装好的归因分析的字段组合
                List<FieldCombination> combinedFieldCombinations = analysisFieldCombinationsSelector.select(mainMetricId, transferModelId, userAuthority, schemaBean, true);

                // 排上20
                MetricAttributionBean combinedTop20MetricAttributionBean = new MetricAttributionBean();
                // 为排上20对象设置额外信息
                setExtraInfoInMetricAttribution(combinedTop20MetricAttributionBean, widgetBean, transferModelId, combinedFieldCombinations,
                        intention, topN, schemaBean, isFluctuation, data, context.getLocale());
                // 排下20
                MetricAttributionBean combinedBottom20MetricAttributionBean = new MetricAttributionBean();
                // 为排下20对象设置额外信息
                setExtraInfoInMetricAttribution(combinedBottom20MetricAttributionBean, widgetBean, transferModelId, combinedFieldCombinations, intention, bottomN, schemaBean, isFluctuation, data, context.getLocale());
                // The combined pair reuses topN and bottomN from above. When the chart data is
                // descending, the top bean gets TOP_N_LIMIT_COUNT and the bottom bean
                // BOTTOM_N_LIMIT_COUNT. When it is not, the two counts swap, so both pairs are
                // sized the same way. These keys end in "Bean", unlike the plain ones, so readers
                // must use these exact names.
                context.putContextValue("combinedTop20MetricAttributionBean", combinedTop20MetricAttributionBean);
                context.putContextValue("combinedBottom20MetricAttributionBean", combinedBottom20MetricAttributionBean);
            }
        }
        //发送chatSSEEmitter
        Locale userLocale = context.getLocale();
        //发送思考内容:类似xxx,yyy,zzz因子计算中
        String fieldNames = fieldCombinations.stream().flatMap(fieldCombination -> fieldCombination.getFields().stream())
                .map(field -> field.getFieldData().getField().getTransferName())
                .collect(Collectors.joining("、"));
        // The progress text lists only the plain, non-combined analysis fields: every field of
        // every combination, in order, by transfer name, joined with "、". With combinations
        // holding fields A and B, then C, the text is the localized prefix followed by "A、B、C". A
        // field present in two combinations is listed twice.
        String thinkingText = getLocalText(userLocale, "Fine-Plugin-ChatBI_Attribution_Factor_Calculation") + fieldNames;
        // The event goes out only after all context values are stored, with a random UUID as event
        // id and status PROCESSING. A send failure propagates out of realExecute, which declares
        // throws Exception.
        context.getSseEmitter().send(SseEmitter.event().id(UUID.randomUUID().toString())
                .data(buildTaskDataResponse(context.getQueryId(), TaskStatus.PROCESSING, RetrievalResponseDTO.buildStringData(thinkingText))));
    }

    /**
     * 定义当前任务的类型
     *
     * @return 任务类型的字符串表示
     */
    @Override
    public String getType() {
        // Constant type string reported for this task, independent of its inputs.
        return "FactorContributionCalculation";
    }

    /**
     * 为指定的MetricAttributionBean设置额外信息
     * <p>
     * 该方法用于填充归因计算所需的额外数据，包括关联的组件、解释设置、额外来源和点击指标等。
     *
     * @param top20MetricAttributionBean 要设置信息的MetricAttributionBean对象
     * @param widgetBean                 图表组件信息
     * @param modelId                    模型ID
     * @param fieldCombinations          分析字段组合列表
     * @param intention                  意图
     * @param topN                       排上topN的数据
     * @param schemaBean                 模型的Schema类
     * @param isFluctuation              归因类型是否为波动
     * @param data                       图表数据
     * @param locale                     用户语言
     */
    private static void setExtraInfoInMetricAttribution(MetricAttributionBean top20MetricAttributionBean, WidgetBean widgetBean, String modelId,
                                                        List<FieldCombination> fieldCombinations, Intention intention,
                                                        int topN, SubjectSchemaBean schemaBean, boolean isFluctuation,
                                                        BIResult data, Locale locale
    ) {
        // 设置关联的表格组件
        top20MetricAttributionBean.setLinkedWidget((TableWidgetBean) widgetBean.clone());
        // 设置解释设置信息
        top20MetricAttributionBean.setSetting(FineAttributionCalculationService.buildExplainSetting(modelId, fieldCombinations, intention, topN));
        // 获取所有分析字段中的第一个TableFieldDataBean
        TableFieldDataBean tableFieldDataBean = fieldCombinations.stream()
                .flatMap(fc -> fc.getFields().stream())
                .findFirst()
                .orElseThrow(() -> new RuntimeException("No analysis fields found in subject schema"));
        // 查找包含该字段的表schema类
        Optional<TableSchemaBean> tableSchemaBean = schemaBean.findTableByTableId(tableFieldDataBean.getTableId());
        // This table lookup acts as a precondition: the first field of the first non-empty
        // combination must belong to a table in the subject schema. If it does not, the bean
        // already holds its cloned linked widget and setting but gets no extra sources or click
        // metrics, and the exception ends the whole task. The cast above likewise requires the
        // resolved widget to be a TableWidgetBean. Extra sources are built from the setting stored
        // just before, so setSetting must stay ahead of setExtraSources.
        if (!tableSchemaBean.isPresent()) {
            throw new RuntimeException("Table not found in subject schema, table id: " + tableFieldDataBean.getTableId());
        }
        // 设置额外来源信息
        top20MetricAttributionBean.setExtraSources(FineAttributionCalculationService.buildExplainExtraSource(top20MetricAttributionBean.getSetting()));
        // 设置点击指标信息
        top20MetricAttributionBean.setClickMetrics(FineAttributionCalculationService.buildClickMetric(data, isFluctuation, locale));
    }

    /**
     * 根据模型ID获取转换后的模型ID
     * <p>
     * 该方法通过比较chart的模型ID和schema中的模型ID，确定是否需要转换模型ID。
     *
     * @param aiResolvedChartDTO     包含图表信息的DTO对象
     * @param subjectSessionInfo 主题会话信息
     * @return 转换后的模型ID
     */
    private static String getTransferModelId(AIResolvedChartDTO aiResolvedChartDTO, ConversationSubjectSessionInfo subjectSessionInfo) {
        // 获取chart中的模型ID
        String chartModelId = aiResolvedChartDTO.getModelId();

        // 查找与chart模型ID匹配的模型对象
        return subjectSessionInfo.getSchemaBean().getModels()
                .stream()
                .filter(subjectModelSchemaBean -> subjectModelSchemaBean.getModelId().equals(chartModelId))
                .findFirst()
                .map(model -> model.needsModelIdTransfer() ? model.getTransferModelId() : chartModelId)
                .orElseThrow(() -> new RuntimeException("model not found in schema"));
    }


    /**
     * 从意图中获取主要度量指标ID
     * <p>
     * 该方法从意图的计算列表中获取第一个度量指标的ID，并通过转换模型ID进行处理。
     *
     * @param intention         意图
     * @param transferModelId   转换后的模型ID
     * @param subjectSessionInfo 主题会话信息
     * @return 主要度量指标ID
     */
    private static String getMainMetricId(Intention intention, String transferModelId, ConversationSubjectSessionInfo subjectSessionInfo) {
        // 获取意图中的计算列表
        List<Calculation> calculationList = intention.getCalculation_list();
        // Only the first calculation's metric counts as the main metric. It must be a MetricModel
        // for the cast to succeed, and its field id is resolved against the transfer model id, not
        // the chart's own model id. An empty calculation list stops the task after modelId and
        // transferModelId are already in the context.
        if (CollectionUtils.isEmpty(calculationList)) {
            throw new RuntimeException("Intention has no calculation list");
        }

        // 获取计算列表中的第一个计算对象
        Calculation calculation = calculationList.get(0);
        // 获取该计算对象中的度量指标
        MetricModel parentMetric = (MetricModel) calculation.getMetric();
        // 根据转换后的模型ID和度量指标获取字段ID
        return AttributionResultHelper.getFieldIdByTransferModelId(transferModelId, subjectSessionInfo, parentMetric);
    }
}
