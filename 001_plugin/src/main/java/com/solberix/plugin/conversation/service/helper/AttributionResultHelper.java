/*
 * Builds the attribution result for a conversation round: summary cards of numeric values taken
 * from a chart preview, plus the list of tabs to show. buildAttributionResult first checks the
 * intention status, then fills the cards from the chart data and always adds the dimension tab.
 * For DC subjects it finds the metric's field id in the subject schema and asks the model
 * attribution service whether the decomposition and combination tabs apply. Other helpers map a
 * model id to a metric field id, or a history round to the model id used for the subject.
 */
package com.solberix.plugin.conversation.service.helper;

import com.solberix.common.api.cell.user.authority.UserAuthority;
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
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.bean.subject.SubjectModelSchemaBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldDataBean;
import com.solberix.plugin.conversation.dto.attribution.AttributionCardDTO;
import com.solberix.plugin.conversation.dto.attribution.AttributionResult;
import com.solberix.plugin.conversation.dto.attribution.AttributionTabType;
import com.solberix.plugin.conversation.dto.attribution.AttributionType;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.exception.session.AISessionNotFocusSubjectException;
import com.solberix.plugin.conversation.model.intent.Calculation;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.intent.IntentionUtils;
import com.solberix.plugin.conversation.model.intent.MetricModel;
import com.solberix.plugin.conversation.session.ConversationSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.util.ConversationStringHelper;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.service.StableManager;
import com.solberix.utils.CollectionUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 归因结果辅助类
 *
 **/
public class AttributionResultHelper {

    /**
     * 构建归因结果（公共方法）
     * @param session 会话
     * @param userAuthority 用户权限
     * @param intention 意图
     * @param status 意图状态
     * @param aiResolvedChartDTO AI解析结果
     * @param modelId 模型ID
     * @return 归因结果，如果不需要归因则返回null
     */
    @Nullable
    public static AttributionResult buildAttributionResult(ConversationSession session, UserAuthority userAuthority,
                                                           Intention intention, IntentionStatus status,
                                                           AIResolvedChartDTO aiResolvedChartDTO, String modelId) {
        List<AttributionCardDTO> mainCards = new ArrayList<>();
        List<AttributionTabType> attributionTabTypes = new ArrayList<>();
        // The attribution type decides below which data model feeds the cards and whether
        // decomposition may be offered.
        AttributionType attributionType = IntentionUtils.getAttributionType(intention, status);

        // 只有在归因分析状态且有意图时才处理
        if (status != IntentionStatus.INTENTION_ATTRIBUTION_ANALYSIS || intention == null) {
            return null;
        }

        // Throws when the session has no focused subject; this is reached only after the status
        // and intention checks pass.
        ConversationSubjectSessionInfo subjectSession = session.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new);

        // 设置归因卡片
        setAttributionCards(aiResolvedChartDTO, mainCards, attributionType);

        // 添加默认的维度归因tab
        attributionTabTypes.add(AttributionTabType.DIMENSION_ATTRIBUTION);

        // 添加指标拆解tab（如果需要）
        addDecompositionIfNecessary(intention, modelId, userAuthority, subjectSession, attributionTabTypes, attributionType);

        // Cards may be empty if the chart is not a VanChart preview or holds no Double values; the
        // dimension tab is always first in the tab list.
        return new AttributionResult(mainCards, attributionTabTypes, attributionType);
    }


    /**
     * Reads fields and column data from the first geom (single dimension) or from the shared data
     * model (other types) and passes them to setAttributionCardByDataModel, which appends to
     * mainCards; any other result type leaves mainCards unchanged.
     */
    public static void setAttributionCards(AIResolvedChartDTO aiResolvedChartDTO, List<AttributionCardDTO> mainCards, AttributionType attributionType) {
        BIResult data = aiResolvedChartDTO.getData();
        if (data instanceof VanChartPreviewResult) {
            VanChartPreviewResult vanChartPreviewResult = (VanChartPreviewResult) data;
            // The single-dimension path reads getGeoms()[0], so it needs at least one geom, or it
            // throws ArrayIndexOutOfBoundsException.
            if (attributionType == AttributionType.SINGLE_DIMENSION) {
                // 单维度归因的处理逻辑
                Geom geom = vanChartPreviewResult.getGeoms()[0];
                VanDataModelProvider dataModelProvider = geom.getDataModel();
                List<Field> fields = dataModelProvider.getFields();
                List<List<Object>> colData = dataModelProvider.getColData();
                setAttributionCardByDataModel(mainCards, fields, colData, vanChartPreviewResult);
            } else {
                // 其他归因类型的处理逻辑
                VanDataModelProvider dataModelProvider = vanChartPreviewResult.getShared().getData();
                List<Field> fields = dataModelProvider.getFields();
                List<List<Object>> colData = dataModelProvider.getColData();
                setAttributionCardByDataModel(mainCards, fields, colData, vanChartPreviewResult);
            }
        }
    }

    /**
     * 如果确定展示指标拆解tab、组合归因tab，则添加
     */
    public static void addDecompositionIfNecessary(@NotNull Intention intention, String modelId, UserAuthority userAuthority, ConversationSubjectSessionInfo subjectSession, List<AttributionTabType> attributionTabTypes, AttributionType attributionType) {
        // 仅 DC 主题需要判断
        if (ConversationSubjectUtil.isDCSubjectId(subjectSession.getSubjectId())) {
            // Only the first calculation's metric is used; an empty list throws at get(0), and a
            // metric that is not a MetricModel throws ClassCastException.
            List<Calculation> calculationList = intention.getCalculation_list();
            Calculation calculation = calculationList.get(0);
            MetricModel metric = (MetricModel) calculation.getMetric();

            // The field id is looked up by plain model id in the subject schema; an unknown model
            // or field throws RuntimeException.
            String metricFieldId = AttributionResultHelper.getFieldIdByModelId(modelId, subjectSession, metric);
            AttributionResponseBean attribution = AttributionResultHelper.getIndexAttribution(userAuthority, metricFieldId);

            // With no attribution configured for the field, only the dimension tab remains.
            if (attribution == null) {
                return;
            }

            // 添加指标拆解tab（如果需要）
            if (AttributionResultHelper.hasAttributionConfigAndDateAnalysis(attributionType, attribution)) {
                attributionTabTypes.add(AttributionTabType.DECOMPOSITION_ATTRIBUTION);
            }

            // 组合tab只有当存在带维度的combination时展示
            CrossAttributionInfoBean crossAttribution = attribution.getCrossAttribution();
            // The tab is added only if at least one combination carries dimensions; combinations
            // whose dimensions are all empty add nothing.
            if (crossAttribution != null && crossAttribution.getCombinations() != null && CollectionUtils.isNotEmpty(crossAttribution.getCombinations())) {
                List<CombinateAttributionInfoBean> combinations = crossAttribution.getCombinations();
                boolean hasCombinationAttribution = combinations.stream()
                        .anyMatch(combination -> CollectionUtils.isNotEmpty(combination.getDimensions()));

                if (hasCombinationAttribution) {
                    attributionTabTypes.add(AttributionTabType.COMBINATION_ATTRIBUTION);
                }
            }
        }
    }

    /**
     * Wraps the engine's checked exception in RuntimeException so callers need no throws clause; a
     * null response is returned as is, and addDecompositionIfNecessary treats it as no
     * attribution.
     */
    public static AttributionResponseBean getIndexAttribution(UserAuthority userAuthority, String fieldId) {
        AttributionResponseBean responseBean = null;
        try {
            ModelAttributionService modelAttributionService = StableManager.getContext().getServiceBean(ModelAttributionService.class);
            responseBean = modelAttributionService.getIndexAttribution(fieldId, userAuthority);
        } catch (FineEngineException e) {
            throw new RuntimeException(e);
        }
        return responseBean;
    }

    private static boolean hasAttributionConfigAndDateAnalysis(AttributionType attributionType, AttributionResponseBean responseBean) {
        // Both conditions must hold: the index attribution has operations, and the type is not
        // single dimension. A null index attribution short-circuits to false.
        return responseBean.getIndexAttribution() != null && CollectionUtils.isNotEmpty(responseBean.getIndexAttribution().getOperations()) && attributionType != AttributionType.SINGLE_DIMENSION;
    }

    /**
     * 从图表结果中提取归因分析维度数据
     */
    private static void setAttributionCardByDataModel(List<AttributionCardDTO> mainCards, List<Field> fields, List<List<Object>> colData, VanChartPreviewResult vanChartPreviewResult) {
        //边界检查
        if (fields.size() != colData.size()) {
            // Fields and columns are paired by index, so mismatched sizes would misalign them; in
            // that case no cards are added.
            return;
        }

        // Only the first value of the domains map, in the map's iteration order, is read. Each
        // non-null entry is treated as a field name, and the cards follow its order.
        vanChartPreviewResult.getDomains().values().stream().findFirst()
                .ifPresent(domain -> {
                    for (Object fieldNameObj : domain) {
                        if (fieldNameObj != null) {
                            String fieldName = fieldNameObj.toString();

                            // 找到对应的字段索引
                            OptionalInt fieldIndexOpt = IntStream.range(0, fields.size())
                                    .filter(i -> StringUtils.equals(fields.get(i).getName(), fieldName))
                                    .findFirst();

                            // 提取卡片名（去掉UUID部分）
                            String cleanFieldName = ConversationStringHelper.extractNonUUIDParts(fieldName);
                            // Drops the last character of the cleaned name, e.g. "abcd" yields
                            // "abc". This runs even when no field matches, and an empty cleaned
                            // name would throw StringIndexOutOfBoundsException.
                            String dimensionName = cleanFieldName.substring(0, cleanFieldName.length() - 1);  // 去掉最后一个字符

                            if (fieldIndexOpt.isPresent()) {
                                int index = fieldIndexOpt.getAsInt();
                                // Only the first row of the matched column is read, so each domain
                                // entry yields at most one card; an empty column throws
                                // IndexOutOfBoundsException.
                                Object data = colData.get(index).get(0);
                                // 仅处理 Double 类型的值
                                if (data instanceof Double) {
                                    String groupId = fields.get(index).getGroupId();
                                    boolean isPercentage = isAttributionCardValuePercentage(groupId);
                                    AttributionCardDTO mainAttributionCardDTO = new AttributionCardDTO(
                                            dimensionName,
                                            (Double) data,
                                            isPercentage
                                    );
                                    mainCards.add(mainAttributionCardDTO);
                                }
                            }
                        }
                    }
                });
    }

    private static boolean isAttributionCardValuePercentage(String groupId) {
        // A group id ending in _4 or _30 marks a percentage, e.g. "x_30" is true and "x_3" or
        // "x_300" false. Both 4 and 30 are also among the proportion types DataFormatter formats.
        return groupId.endsWith("_4") || groupId.endsWith("_30");
    }

    public static String getFieldIdByTransferModelId(String modelId, ConversationSubjectSessionInfo subjectSession, MetricModel metric) {
        SubjectSchemaBean subjectSchemaBean = subjectSession.getSchemaBean();
        // For models that belong to DC the transfer model id is compared, for others the model id;
        // the first match wins, and no match throws.
        SubjectModelSchemaBean modelSchemaBean = subjectSchemaBean.getModels().stream()
                .filter(model -> StringUtils.equals(model.isBelongsToDC() ? model.getTransferModelId() : model.getModelId(), modelId))
                .findFirst()
                .orElseThrow(() -> new RuntimeException("model not found, model id: " + modelId));
        // Only the metric's table field name is matched, and the default table appears only in the
        // error text; the id of the first matching field is returned.
        List<TableFieldDataBean> fieldDataBeanList = modelSchemaBean.findFieldByFieldName(metric.getTable_field());
        if (fieldDataBeanList.isEmpty()) {
            throw new RuntimeException("field not found: " + metric.getDefault_table() + "." + metric.getTable_field());
        }
        return fieldDataBeanList.get(0).getFieldData().getField().getId();
    }

    public static String getFieldIdByModelId(String modelId, ConversationSubjectSessionInfo subjectSession, MetricModel metric) {
        SubjectSchemaBean subjectSchemaBean = subjectSession.getSchemaBean();
        // Unlike getFieldIdByTransferModelId, this compares only getModelId, whether or not the
        // model belongs to DC.
        SubjectModelSchemaBean modelSchemaBean = subjectSchemaBean.getModels().stream()
                .filter(model -> StringUtils.equals(model.getModelId(), modelId))
                .findFirst()
                .orElseThrow(() -> new RuntimeException("model not found, model id: " + modelId));
        List<TableFieldDataBean> fieldDataBeanList = modelSchemaBean.findFieldByFieldName(metric.getTable_field());
        if (fieldDataBeanList.isEmpty()) {
            throw new RuntimeException("field not found: " + metric.getDefault_table() + "." + metric.getTable_field());
        }
        return fieldDataBeanList.get(0).getFieldData().getField().getId();
    }

    public static String getModelId(ConversationSubjectSessionInfo subjectSessionInfo, ConversationSession.HistoryRound historyRound) {
        // The schema model is matched by the round's model id before the subject type is checked,
        // so a missing model throws even for non-DC subjects, whose result is the round's own
        // model id.
        String dcModelId = subjectSessionInfo.getSchemaBean().getModels().stream().filter(subjectModelSchemaBean -> subjectModelSchemaBean.getModelId().equals(historyRound.getModelId())).findFirst().orElseThrow(() -> new RuntimeException("model not found in schema")).getTransferModelId();
        // DC subjects get the transfer model id, all others the history round's model id.
        return ConversationSubjectUtil.isDCSubjectId(subjectSessionInfo.getSubjectId()) ? dcModelId : historyRound.getModelId();
    }
}
