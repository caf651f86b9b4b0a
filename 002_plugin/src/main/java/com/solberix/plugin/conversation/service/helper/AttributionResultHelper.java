/*
 * Turns a resolved chart into attribution-analysis output. buildAttributionResult first checks the
 * intention, the single-calculation rule and the session's function point. setAttributionCards
 * then picks a chart data model, and setAttributionCardByDataModel turns the first value of each
 * domain field into a named card, flagged as a percentage by its group id. isDescTables returns
 * false only when a fluctuation result holds a negative volatility value. The two model-id methods
 * map between a schema model's own id and its transfer id, throwing when no model or field
 * matches.
 */
package com.solberix.plugin.conversation.service.helper;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.provider.ProviderFactory;
import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.chart.data.VanDataModelProvider;
import com.solberix.dashboard.api.chart.grammar.geom.Geom;
import com.solberix.dashboard.api.chart.style.Field;
import com.solberix.dashboard.api.structure.result.preview.table.VanChartPreviewResult;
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
import com.solberix.utils.CollectionUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.OptionalInt;
import java.util.stream.IntStream;

import org.jetbrains.annotations.Nullable;

public class AttributionResultHelper {

    /**
     * Resolved once when the class is first initialised, so the context must already hold this
     * bean by the first use of any method here.
     */
    private static final ConversationCalculationService calculationService = ConversationContext.getBean(ConversationCalculationService.class);

    /**
     * Returns null for any status other than attribution analysis or for a null intention, so
     * callers must treat null as no attribution. Otherwise the checks run in order: more than one
     * calculation throws before the function point is checked, and only then are cards read. The
     * tab list always holds exactly the dimension tab.
     */
    @Nullable
    public static AttributionResult buildAttributionResult(ConversationSession conversationSession, ConversationSubjectSessionInfo subjectSessionInfo, UserAuthority userAuthority,
                                                           Intention intention, IntentionStatus status, AIResolvedChartDTO aiResolvedChartDTO, String modelId) {
        List<AttributionCardDTO> attributionCards = new ArrayList<>();
        List<AttributionTabType> attributionTabs = new ArrayList<>();
        AttributionType attributionType = IntentionUtils.getAttributionType(intention, status);
        if (status == IntentionStatus.INTENTION_ATTRIBUTION_ANALYSIS && intention != null) {
            if (intention.getCalculation_list().size() > 1) {
                throw new AIAttributionMultiMetricNotSupportException();
            }
            if (!conversationSession.hasFunctionPoint(VT4QA.QA_ATTRIBUTION_ANALYSIS)) {
                throw new AIFunctionNotSupportException(VT4QA.QA_ATTRIBUTION_ANALYSIS.getLocaleKey());
            }
            // The attribution type decides which of the chart's data models the cards are read
            // from.
            setAttributionCards(aiResolvedChartDTO, attributionCards, attributionType);
            attributionTabs.add(AttributionTabType.DIMENSION_ATTRIBUTION);
            return new AttributionResult(attributionCards, attributionTabs, attributionType);
        }
        return null;
    }

    /**
     * Starts as true and turns false only when isFluctuation is set and a field whose name
     * contains the localized volatility label has a Double below zero in its first row. A first
     * value of -0.12 gives false, while 0.0, a non-Double or no matching field keeps true. The
     * first negative match ends the scan.
     */
    public static boolean isDescTables(boolean isFluctuation, BIResult biPreviewResult) {
        boolean isDescTables = true;
        if (isFluctuation) {
            ChartDataBean chartDataBean = calculationService.getChartDataBean(biPreviewResult, null, Locale.CHINA);
            // The label is looked up in the configured default language and matched with contains,
            // so a field name only has to include it.
            String volatilityValue = ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(ConversationLanguageConfig.getInstance().getDefaultLanguageLocale(), "Fine-Plugin-ChatBI_Volatility_Value");
            List<String> fieldNames = chartDataBean.getFieldNames();
            for (int i = 0; i < fieldNames.size(); i++) {
                String fieldName = fieldNames.get(i);
                if ((fieldName != null) && fieldName.contains(volatilityValue)) {
                    // Only the first row of the matching column is checked.
                    Object value = chartDataBean.getFieldData().get(i).get(0);
                    if (value instanceof Double && ((Double) value) < 0) {
                        isDescTables = false;
                        break;
                    }
                }
            }
        }
        return isDescTables;
    }

    /**
     * Appends to the caller's list rather than returning a new one, and leaves the list unchanged
     * when the origin data is not a VanChartPreviewResult. A single-dimension attribution reads
     * the first geom's data model, while every other type reads the chart's shared data model, and
     * both feed the same card builder.
     */
    public static void setAttributionCards(AIResolvedChartDTO aiResolvedChartDTO, List<AttributionCardDTO> attributionCards, AttributionType attributionType) {
        BIResult data = aiResolvedChartDTO.getOriginData();
        if (data instanceof VanChartPreviewResult) {
            VanChartPreviewResult vanChartPreviewResult = (VanChartPreviewResult) data;
            if (attributionType == AttributionType.SINGLE_DIMENSION) {
                Geom geom = vanChartPreviewResult.getGeoms()[0];
                VanDataModelProvider dataModel = geom.getDataModel();
                List<Field> fields = dataModel.getFields();
                List<List<Object>> colData = dataModel.getColData();
                setAttributionCardByDataModel(attributionCards, fields, colData, vanChartPreviewResult);
            } else {
                VanDataModelProvider vanDataModelProvider = vanChartPreviewResult.getShared().getData();
                List<Field> fields = vanDataModelProvider.getFields();
                List<List<Object>> colData = vanDataModelProvider.getColData();
                setAttributionCardByDataModel(attributionCards, fields, colData, vanChartPreviewResult);
            }
        }
    }

    /**
     * Cards are built only when the field and column lists are the same size, because a field's
     * position is used as its column index. Card order follows the values of the first domain
     * entry. Null names, names with no matching field and non-Double first values add no card.
     */
    private static void setAttributionCardByDataModel(List<AttributionCardDTO> attributionCards, List<Field> fields, List<List<Object>> colData, VanChartPreviewResult vanChartPreviewResult) {
        if (fields.size() == colData.size()) {
            // Only the first domain is used, and with no domains no cards are added.
            vanChartPreviewResult.getDomains().values().stream().findFirst().ifPresent(fieldNames -> {
                for (Object fieldNameStr : fieldNames) {
                    if (fieldNameStr != null) {
                        String fieldName = fieldNameStr.toString();
                        OptionalInt fieldIndex = IntStream.range(0, fields.size())
                                .filter(i -> StringUtils.equals(fields.get(i).getName(), fieldName))
                                .findFirst();
                        // The card name drops the last character of the name left after stripping
                        // UUID parts; a stripped name of length 6 keeps its first 5 characters.
                        String extractNonUUIDParts = ConversationStringHelper.extractNonUUIDParts(fieldName);
                        String cardName = extractNonUUIDParts.substring(0, extractNonUUIDParts.length() - 1);
                        if (fieldIndex.isPresent()) {
                            int index = fieldIndex.getAsInt();
                            // A matched field with an empty column aborts the whole result with an
                            // exception rather than skipping that card.
                            if (CollectionUtils.isEmpty(colData.get(index))) {
                                throw new AIAttributionEmptyDataException("[AttributionResultHelper] attribution card value is empty, field name: " + fieldName);
                            }
                            Object value = colData.get(index).get(0);
                            if (value instanceof Double) {
                                String groupId = fields.get(index).getGroupId();
                                // The percentage flag comes from the field's group id, not from
                                // the value itself.
                                boolean percentage = isAttributionCardValuePercentage(groupId);
                                AttributionCardDTO attributionCardDTO = new AttributionCardDTO(cardName, (Double) value, percentage);
                                attributionCards.add(attributionCardDTO);
                            }
                        }
                    }
                }
            });
        }
    }

    // Fields whose group id ends with "_4" or "_30" carry percentage values
    private static boolean isAttributionCardValuePercentage(String groupId) {
        return groupId.endsWith("_4") || groupId.endsWith("_30");
    }

    /**
     * Finds the schema model whose effective id equals modelId, using its transfer id when it
     * needs id transfer and its own id otherwise. It then searches the metric's table field by
     * name and returns the first match's field id. The search uses the field name only, and the
     * default table appears only in the error text. A missing model or no field match throws a
     * RuntimeException.
     */
    public static String getFieldIdByTransferModelId(String modelId, ConversationSubjectSessionInfo conversationSubjectSessionInfo, MetricModel metric) {
        SubjectSchemaBean schemaBean = conversationSubjectSessionInfo.getSchemaBean();
        SubjectModelSchemaBean modelSchemaBean = schemaBean.getModels().stream()
                .filter(model -> StringUtils.equals(model.needsModelIdTransfer() ? model.getTransferModelId() : model.getModelId(), modelId))
                .findFirst().orElseThrow(() -> new RuntimeException("model not found, model id: " + modelId));
        List<TableFieldDataBean> fieldDataBeanList = modelSchemaBean.findFieldByFieldName(metric.getTable_field());
        if (fieldDataBeanList.isEmpty()) {
            throw new RuntimeException("field not found: " + metric.getDefault_table() + "." + metric.getTable_field());
        }
        return fieldDataBeanList.get(0).getFieldData()
                .getField().getId();
    }

    /**
     * Runs the opposite way to the lookup above: the model is matched on its own id against the
     * round's model id. The result is the transfer id when that model needs transfer, or else the
     * round's model id unchanged. No match throws a RuntimeException.
     */
    public static String getModelId(ConversationSubjectSessionInfo subjectSessionInfo, ConversationHistoryRound historyRound) {
        return subjectSessionInfo.getSchemaBean().getModels().stream()
                .filter(subjectModelSchemaBean -> subjectModelSchemaBean.getModelId().equals(historyRound.getModelId()))
                .findFirst().map(model -> model.needsModelIdTransfer() ? model.getTransferModelId() : historyRound.getModelId())
                .orElseThrow(() -> new RuntimeException("model not found in schema"));
    }
}
