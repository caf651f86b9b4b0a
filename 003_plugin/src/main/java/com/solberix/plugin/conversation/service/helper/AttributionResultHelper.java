/*
 * Turns an attribution-analysis intention into an AttributionResult. The result holds metric cards
 * read from the chart preview, plus the tabs the UI may offer. buildAttributionResult is the entry
 * point. It fills the cards through setAttributionCards and setAttributionCardByDataModel, adds
 * the dimension tab, then calls addDecompositionIfNecessary. For DC subjects, that method resolves
 * the metric's field id against the session schema and asks ModelAttributionService for its
 * attribution config to decide on the decomposition and combination tabs. isDescTables and the
 * model/field id lookups are separate helpers for callers that hold the same session and chart
 * data.
 */
package com.solberix.plugin.conversation.service.helper;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.provider.ProviderFactory;
import com.solberix.common.api.result.BIResult;
import com.solberix.common.exception.FineEngineException;
import com.solberix.dashboard.api.chart.data.VanDataModelProvider;
import com.solberix.dashboard.api.chart.grammar.geom.Geom;
import com.solberix.dashboard.api.chart.style.Field;
import com.solberix.dashboard.api.structure.result.preview.table.VanChartPreviewResult;
import com.solberix.data.fusion.api.ModelAttributionService;
import com.solberix.data.fusion.api.burger.bean.attribution.AttributionResponseBean;
import com.solberix.data.fusion.api.burger.bean.attribution.CombinateAttributionInfoBean;
import com.solberix.data.fusion.api.burger.bean.attribution.CrossAttributionInfoBean;
import com.solberix.plugin.ai.base.model.intent.Calculation;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.intent.IntentionUtils;
import com.solberix.plugin.ai.base.model.intent.MetricModel;
import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.attribution.AttributionCardDTO;
import com.solberix.plugin.conversation.dto.attribution.AttributionResult;
import com.solberix.plugin.conversation.dto.attribution.AttributionTabType;
import com.solberix.plugin.conversation.dto.attribution.AttributionType;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.exception.AIAttributionEmptyDataException;
import com.solberix.plugin.conversation.exception.AIAttributionMultiMetricNotSupportException;
import com.solberix.plugin.conversation.exception.AIFunctionNotSupportException;
import com.solberix.plugin.conversation.i18n.config.ConversationLanguageConfig;
import com.solberix.plugin.conversation.lic.VT4QA;
import com.solberix.plugin.conversation.service.ConversationCalculationService;
import com.solberix.plugin.conversation.session.ConversationSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.session.history.ConversationHistoryRound;
import com.solberix.plugin.conversation.util.ConversationStringHelper;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.service.StableManager;
import com.solberix.utils.CollectionUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.OptionalInt;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AttributionResultHelper {
    /**
     * Resolved once, when the class loads, from the conversation context. isDescTables relies on
     * it.
     */
    private static final ConversationCalculationService calculationService = ConversationContext.getBean(ConversationCalculationService.class);

    @Nullable
    public static AttributionResult buildAttributionResult(ConversationSession conversationSession,
                                                           ConversationSubjectSessionInfo subjectSessionInfo,
                                                           UserAuthority userAuthority,
                                                           Intention intention,
                                                           IntentionStatus status,
                                                           AIResolvedChartDTO aiResolvedChartDTO, String modelId) {
        // Both lists start empty and are filled in place by the helpers below. The same instances
        // are handed to the AttributionResult.
        List<AttributionCardDTO> attributionCards = new ArrayList<>();
        List<AttributionTabType> attributionTabs = new ArrayList<>();
        AttributionType attributionType = IntentionUtils.getAttributionType(intention, status);
        // Any other status, or a null intention, yields null rather than a result. The
        // multi-metric check runs before the licence check. A request with two calculations is
        // therefore rejected as unsupported even when the function point is missing.
        if (status == IntentionStatus.INTENTION_ATTRIBUTION_ANALYSIS && intention != null) {
            if (intention.getCalculation_list().size() > 1) {
                throw new AIAttributionMultiMetricNotSupportException();
            }
            if (!conversationSession.hasFunctionPoint(VT4QA.QA_ATTRIBUTION_ANALYSIS)) {
                throw new AIFunctionNotSupportException(VT4QA.QA_ATTRIBUTION_ANALYSIS.getLocaleKey());
            }
            // Cards come first. The dimension tab is always the first tab. Decomposition and
            // combination tabs, if any, follow in that order.
            setAttributionCards(aiResolvedChartDTO, attributionCards, attributionType);
            attributionTabs.add(AttributionTabType.DIMENSION_ATTRIBUTION);
            addDecompositionIfNecessary(intention, modelId, userAuthority, subjectSessionInfo, attributionTabs, attributionType);
            return new AttributionResult(attributionCards, attributionTabs, attributionType);
        }
        return null;
    }

    /**
     * 判断数据波动结果是否为降幅
     *
     * @param isFluctuation
     * @param biPreviewResult
     * @return
     */
    public static boolean isDescTables(boolean isFluctuation, BIResult biPreviewResult) {
        // Starts as true and only flips to false when a negative fluctuation value is found. When
        // isFluctuation is false the preview is not read at all.
        boolean isDescTables = true;
        if (isFluctuation) {
            ChartDataBean chartDataBean = calculationService.getChartDataBean(biPreviewResult, null, Locale.CHINA);
            // The column to inspect is found by matching its name against this localized label, in
            // the configured default language.
            final String volatilityValue = ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(ConversationLanguageConfig.getInstance().getDefaultLanguageLocale(), "Fine-Plugin-ChatBI_Volatility_Value");

            List<String> fieldNames = chartDataBean.getFieldNames();
            // Only the first row of each matching column is checked, and the loop stops at the
            // first negative Double. For example, a first value of -0.12 returns false. A value of
            // 0.05, or one that is not a Double, leaves the result true.
            for (int i = 0; i < fieldNames.size(); i++) {
                String fieldName = fieldNames.get(i);
                if (fieldName != null && fieldName.contains(volatilityValue)) {
                    Object value = chartDataBean.getFieldData().get(i).get(0);
                    if (value instanceof Double && (Double) value < 0.0) {
                        isDescTables = false;
                        break;
                    }
                }
            }
        }
        return isDescTables;
    }

    /**
     * 设置归因内容
     *
     * @param aiResolvedChartDTO
     * @param attributionCards
     * @param attributionType
     */
    public static void setAttributionCards(AIResolvedChartDTO aiResolvedChartDTO,
                                           List<AttributionCardDTO> attributionCards,
                                           AttributionType attributionType) {
        // Results that are not a VanChartPreviewResult add no cards, and the list stays as passed
        // in.
        BIResult biResult = aiResolvedChartDTO.getOriginData();
        if (biResult instanceof VanChartPreviewResult) {
            VanChartPreviewResult result = (VanChartPreviewResult) biResult;
            // For single-dimension attribution the data is taken from the first geom only. Other
            // types read the chart's shared data model.
            if (attributionType == AttributionType.SINGLE_DIMENSION) {
                Geom geom = result.getGeoms()[0];
                VanDataModelProvider dataModel = geom.getDataModel();
                List<Field> fields = dataModel.getFields();
                List<List<Object>> colData = dataModel.getColData();
                setAttributionCardByDataModel(attributionCards, fields, colData, result);
            } else {
                VanDataModelProvider vanDataModelProvider = result.getShared().getData();
                List<Field> fields = vanDataModelProvider.getFields();
                List<List<Object>> colData = vanDataModelProvider.getColData();
                setAttributionCardByDataModel(attributionCards, fields, colData, result);
            }
        }
    }

    /**
     * 添加拆解
     *
     * @param intention                     意图
     * @param modelId                       数据模型id
     * @param userAuthority                 用户权限
     * @param conversationSubjectSessionInfo 会话主题会话信息
     * @param attributionTabs               归因内容
     * @param attributionType               归因类型
     */
    public static void addDecompositionIfNecessary(@NotNull Intention intention,
                                                   String modelId,
                                                   UserAuthority userAuthority,
                                                   ConversationSubjectSessionInfo conversationSubjectSessionInfo,
                                                   List<AttributionTabType> attributionTabs,
                                                   AttributionType attributionType) {
        // Subjects that are not DC add no further tabs. For DC subjects only the first
        // calculation's metric is used; buildAttributionResult has already limited the list to one
        // calculation.
        if (ConversationSubjectUtil.isDCSubjectId(conversationSubjectSessionInfo.getSubjectId())) {
            List<Calculation> calculationList = intention.getCalculation_list();
            Calculation calculation = calculationList.get(0);
            MetricModel metric = (MetricModel) calculation.getMetric();
            String fieldId = getFieldIdByModelId(modelId, conversationSubjectSessionInfo, metric);
            AttributionResponseBean indexAttribution = getIndexAttribution(userAuthority, fieldId);
            // With no attribution config for the field, the caller keeps just the dimension tab.
            if (indexAttribution == null) {
                return;
            }
            // The decomposition and combination checks are independent, so either tab, both or
            // neither may be added.
            if (hasAttributionConfigAndDateAnalysis(attributionType, indexAttribution)) {
                attributionTabs.add(AttributionTabType.DECOMPOSITION_ATTRIBUTION);
            }

            CrossAttributionInfoBean crossAttribution = indexAttribution.getCrossAttribution();
            if (crossAttribution != null && crossAttribution.getCombinations() != null && CollectionUtils.isNotEmpty(crossAttribution.getCombinations())) {
                List<CombinateAttributionInfoBean> combinations = crossAttribution.getCombinations();
                // The combination tab is offered only if at least one configured combination
                // actually lists dimensions.
                boolean hasCombinationAttribution = combinations.stream().anyMatch(combination -> CollectionUtils.isNotEmpty(combination.getDimensions()));
                if (hasCombinationAttribution) {
                    attributionTabs.add(AttributionTabType.COMBINATION_ATTRIBUTION);
                }
            }
        }
    }

    /**
     * 获取归因结果
     *
     * @param userAuthority
     * @param fieldId
     * @return
     */
    public static AttributionResponseBean getIndexAttribution(UserAuthority userAuthority, String fieldId) {
        AttributionResponseBean indexAttribution = null;
        try {
            // The service is looked up on every call. Its checked FineEngineException is rethrown
            // unchecked. The returned bean may still be null, which callers must handle.
            indexAttribution = ((ModelAttributionService) StableManager.
                    getContext().getServiceBean(ModelAttributionService.class))
                    .getIndexAttribution(fieldId, userAuthority);
        } catch (FineEngineException e) {
            throw new RuntimeException(e);
        }
        return indexAttribution;
    }

    /**
     * 是否是时间分析
     *
     * @param attributionType
     * @param indexAttribution
     * @return
     */
    private static boolean hasAttributionConfigAndDateAnalysis(AttributionType attributionType,
                                                               AttributionResponseBean indexAttribution) {
        // True only when the config has at least one operation and the attribution is not
        // single-dimension. So single-dimension results never get the decomposition tab.
        return indexAttribution.getIndexAttribution() != null
                && CollectionUtils.isNotEmpty(indexAttribution.getIndexAttribution().getOperations())
                && attributionType != AttributionType.SINGLE_DIMENSION;
    }


    /**
     * 设置归因内容
     *
     * @param attributionCards     归因内容
     * @param fields               字段
     * @param colData              列数据
     * @param vanChartPreviewResult 表预览结果
     */
    private static void setAttributionCardByDataModel(List<AttributionCardDTO> attributionCards,
                                                      List<Field> fields,
                                                      List<List<Object>> colData,
                                                      VanChartPreviewResult vanChartPreviewResult) {
        // If the field list and column list differ in length, the index pairing below would be
        // unreliable, so no cards are added.
        if (fields.size() == colData.size()) {
            // Only the first domain in the map's iteration order supplies the field names, and
            // each name becomes at most one card.
            vanChartPreviewResult.getDomains().values().stream().findFirst().ifPresent(fieldNames -> {
                for (Object fieldNameStr : fieldNames) {
                    if (fieldNameStr == null) {
                        continue;
                    }
                    String fieldName = fieldNameStr.toString();
                    // Matches the domain entry to a field by exact name. The index found is also
                    // the column index into colData.
                    OptionalInt fieldIndex = IntStream.range(0, fields.size())
                            .filter(i -> StringUtils.equals(fields.get(i).getName(), fieldName))
                            .findFirst();
                    String extractNonUUIDParts = ConversationStringHelper.extractNonUUIDParts(fieldName);
                    // The card title is the helper's result with its final character removed.
                    String cardName = extractNonUUIDParts.substring(0, extractNonUUIDParts.length() - 1);
                    if (fieldIndex.isPresent()) {
                        int index = fieldIndex.getAsInt();
                        // A matched field with no rows is treated as an error rather than skipped.
                        // This stops the whole card build.
                        if (CollectionUtils.isEmpty(colData.get(index))) {
                            throw new AIAttributionEmptyDataException("[AttributionResultHelper] attribution card value is empty, field name: " + fieldName);
                        }
                        Object value = colData.get(index).get(0);
                        // Only Double first-row values produce a card. Other types are silently
                        // skipped.
                        if (value instanceof Double) {
                            String groupId = fields.get(index).getGroupId();
                            boolean percentage = isAttributionCardValuePercentage(groupId);
                            AttributionCardDTO attributionCardDTO = new AttributionCardDTO(cardName, (Double) value, percentage);
                            attributionCards.add(attributionCardDTO);
                        }
                    }
                }
            });
        }
    }

    /**
     * 归因卡片是否具有百分号
     * @param groupId
     * @return
     */
    private static boolean isAttributionCardValuePercentage(String groupId) {
        // 通过分组id的后缀判断当前指标是否是预设计算中的"占比"
        return groupId.endsWith("_4") || groupId.endsWith("_30");
    }

    /**
     * Resolves a metric's field id for a model id that may be a DC transfer id. Models belonging
     * to DC are compared by their transfer id, and all others by their own model id. If no model
     * matches, or no field has the metric's table_field name, it throws. When several fields
     * match, the first one is used.
     */
    public static String getFieldIdByTransferModelId(String modelId, ConversationSubjectSessionInfo conversationSubjectSessionInfo, MetricModel metric) {
        SubjectSchemaBean schemaBean = conversationSubjectSessionInfo.getSchemaBean();
        SubjectModelSchemaBean modelSchemaBean = schemaBean.getModels().stream().filter(model -> StringUtils.equals(model.isBelongsToDC() ? model.getTransferModelId() : model.getModelId(), modelId)).findFirst().orElseThrow(() -> new RuntimeException("model not found, model id: " + modelId));
        List<TableFieldDataBean> fieldDataBeanList = modelSchemaBean.findFieldByFieldName(metric.getTable_field());

        if (fieldDataBeanList.isEmpty()) {
            throw new RuntimeException("field not found: " + metric.getDefault_table() + "." + metric.getTable_field());
        }
        return fieldDataBeanList.get(0).getFieldData().getField().getId();
    }

    /**
     * Same lookup as getFieldIdByTransferModelId, but models are compared only by their own model
     * id. addDecompositionIfNecessary uses this variant.
     */
    public static String getFieldIdByModelId(String modelId, ConversationSubjectSessionInfo conversationSubjectSessionInfo, MetricModel metric) {
        SubjectSchemaBean schemaBean = conversationSubjectSessionInfo.getSchemaBean();
        SubjectModelSchemaBean modelSchemaBean = schemaBean.getModels().stream().filter(model -> StringUtils.equals(model.getModelId(), modelId)).findFirst().orElseThrow(() -> new RuntimeException("model not found, model id: " + modelId));
        List<TableFieldDataBean> fieldDataBeanList = modelSchemaBean.findFieldByFieldName(metric.getTable_field());

        if (fieldDataBeanList.isEmpty()) {
            throw new RuntimeException("field not found: " + metric.getDefault_table() + "." + metric.getTable_field());
        }
        return fieldDataBeanList.get(0).getFieldData().getField().getId();
    }

    /**
     * The schema lookup always runs, so a round whose model id is not in the schema throws even
     * for non-DC subjects. DC subjects get that model's transfer id, and others get the round's
     * own model id.
     */
    public static String getModelId(ConversationSubjectSessionInfo subjectSessionInfo,
                                     ConversationHistoryRound historyRound) {
        String dcModelId = subjectSessionInfo.getSchemaBean().getModels()
                .stream()
                .filter(subjectModelSchemaBean -> subjectModelSchemaBean.getModelId().equals(historyRound.getModelId()))
                .findFirst()
                .orElseThrow(() -> new RuntimeException("model not found in schema"))
                .getTransferModelId();
        return ConversationSubjectUtil.isDCSubjectId(subjectSessionInfo.getSubjectId()) ? dcModelId : historyRound.getModelId();
    }
}
