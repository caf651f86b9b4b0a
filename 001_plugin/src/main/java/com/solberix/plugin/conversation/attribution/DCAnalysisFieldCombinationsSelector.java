/*
 * Chooses dimension fields for attributing a metric, preferring the metric's attribution settings
 * returned by AttributionResultHelper. In combined mode it turns each configured cross combination
 * into one multi-field FieldCombination, or returns nothing when none exist. In single-field mode
 * it uses the configured dimensions when present, otherwise it falls back to the dimensions with
 * the fewest distinct values in the model matching transferModelId, narrowed to the scope
 * DCFieldRelationService reports for the metric. Configured field ids are resolved against the
 * subject schema, and ids not found there are skipped.
 */
package com.solberix.plugin.conversation.attribution;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.data.fusion.api.burger.bean.ModelElementPublishInfoBean;
import com.solberix.data.fusion.api.burger.bean.attribution.AttributionResponseBean;
import com.solberix.data.fusion.api.burger.bean.attribution.CombinateAttributionInfoBean;
import com.solberix.data.fusion.api.burger.bean.attribution.CrossAttributionInfoBean;
import com.solberix.plugin.conversation.bean.dc.relation.RelatedFieldInfo;
import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dc.DCFieldRelationService;
import com.solberix.plugin.conversation.service.helper.AttributionResultHelper;
import com.solberix.utils.CollectionUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

@AutoBind(isDCCombined = true)
public class DCAnalysisFieldCombinationsSelector implements AnalysisFieldCombinationsSelector {

    /**
     * Looked up from ConversationContext when each selector instance is created.
     */
    private final DCFieldRelationService dcFieldRelationService = ConversationContext.getBean(DCFieldRelationService.class);

    @Override
    public List<FieldCombination> select(String mainMetricId, String transferModelId, UserAuthority userAuthority, SubjectSchemaBean schemaBean, boolean isCombinedField) {
        // Every helper below appends into this list rather than returning its own.
        List<FieldCombination> fieldCombinations = new ArrayList<>();
        // 进行或不进行动态归因模型,进行的会返回归因组合，不进行的会返回归因单字段
        AttributionResponseBean indexAttribution = getIndexAttribution(userAuthority, mainMetricId);

        if (isCombinedField) {
            // 选择组合字段
            if (indexAttribution == null || indexAttribution.getCrossAttribution() == null || indexAttribution.getCrossAttribution().getCombinations() == null || CollectionUtils.isEmpty(indexAttribution.getCrossAttribution().getCombinations())) {
                return Collections.emptyList();
            }
            selectDCCombinedAnalysisFieldFromConfig(transferModelId, schemaBean, indexAttribution.getCrossAttribution(), fieldCombinations);
        } else {
            // 选择单字段
            if (indexAttribution == null || indexAttribution.getDimensionAttribution() == null || CollectionUtils.isEmpty(indexAttribution.getDimensionAttribution().getDimensions())) {
                // Falls back to selection by enumeration size when the metric has no configured
                // dimensions.
                selectDCAnalysisFieldByDimensionEnumSize(mainMetricId, transferModelId, schemaBean, fieldCombinations);
            } else {
                selectAnalysisFieldsFromConfig(transferModelId, schemaBean, indexAttribution, fieldCombinations);
            }
        }
        return fieldCombinations;
    }

    private static AttributionResponseBean getIndexAttribution(UserAuthority userAuthority, String fieldId) {
        // Delegates to AttributionResultHelper, passing the metric id as the field id.
        return AttributionResultHelper.getIndexAttribution(userAuthority, fieldId);
    }

    private static void selectDCCombinedAnalysisFieldFromConfig(String transferModelId, SubjectSchemaBean schemaBean, CrossAttributionInfoBean crossAttribution, List<FieldCombination> fieldCombinations) {
        List<CombinateAttributionInfoBean> combinations = crossAttribution.getCombinations();
        for (CombinateAttributionInfoBean combination : combinations) {
            List<ModelElementPublishInfoBean> dimensions = combination.getDimensions();
            List<TableFieldDataBean> fields = new ArrayList<>();
            for (ModelElementPublishInfoBean dimension : dimensions) {
                // A dimension id absent from the schema is left out, so a combination can hold
                // fewer fields than configured, even none, and is still added.
                Optional<TableFieldDataBean> fieldDataBeanByFieldId = schemaBean.findFieldDataBeanByFieldId(dimension.getId());
                fieldDataBeanByFieldId.ifPresent(fields::add);
            }
            fieldCombinations.add(new FieldCombination(fields, transferModelId));
        }
    }

    /**
     * 从数据集中选出枚举值最少的维度字段（前10个）
     */
    private void selectDCAnalysisFieldByDimensionEnumSize(String mainMetricId, String transferModelId, SubjectSchemaBean schemaBean, List<FieldCombination> fieldCombinations) {
        List<SubjectModelSchemaBean> models = schemaBean.getModels();
        for (SubjectModelSchemaBean model : models) {
            // Only the model whose transfer model id equals the requested one is used.
            if (!StringUtils.equals(model.getTransferModelId(), transferModelId)) {
                continue;
            }
            List<TableFieldDataBean> allFieldsInModel = model.findAllFields();

            // 确定使用哪些字段分析
            List<RelatedFieldInfo> relatedFieldInfos = dcFieldRelationService.determineAnalysisScope(mainMetricId);
            // A null or empty scope keeps every field of the model.
            if (CollectionUtils.isNotEmpty(relatedFieldInfos)) {
                Set<String> fieldIdsInScope = relatedFieldInfos.stream().map(RelatedFieldInfo::getFieldId).collect(Collectors.toSet());
                // Fields are matched by the id of their underlying field against the scope ids.
                allFieldsInModel = allFieldsInModel.stream().filter(field -> fieldIdsInScope.contains(field.getFieldData().getField().getId())).collect(Collectors.toList());
            }
            // 利用函数获取枚举值数量
            List<DistinctDimensionSize> distinctDimensionSizes = ConversationAttributionUtils.getDistinctDimensionSizes(allFieldsInModel);
            // Dimensions with 3 to 9999 distinct values are ordered by count ascending and the
            // first 10 taken, each as a single-field combination; with counts 12, 3 and 40 the
            // order becomes 3, 12, 40.
            List<FieldCombination> fieldCombinationList = distinctDimensionSizes.stream().sorted(Comparator.comparingInt(DistinctDimensionSize::getDistinctSize)). //升序排列,即枚举值最少的在最前面
                    limit(10).//选取前10个
                            map(DistinctDimensionSize::getField).map(t -> new FieldCombination(Collections.singletonList(t), model.getTransferModelId())).collect(Collectors.toList());
            // Only the first matching model contributes; if none matches, nothing is added.
            fieldCombinations.addAll(fieldCombinationList);
            // 只处理第一个匹配的数据集
            break;
        }
    }

    private void selectAnalysisFieldsFromConfig(String transferModelId, SubjectSchemaBean schemaBean, AttributionResponseBean indexAttribution, List<FieldCombination> fieldCombinations) {
        List<ModelElementPublishInfoBean> dimensions = indexAttribution.getDimensionAttribution().getDimensions();
        for (ModelElementPublishInfoBean dimension : dimensions) {
            Optional<TableFieldDataBean> fieldDataBeanByFieldId = schemaBean.findFieldDataBeanByFieldId(dimension.getId());
            // Each configured dimension found in the schema becomes its own single-field
            // combination, in configured order.
            fieldDataBeanByFieldId.ifPresent(tableFieldDataBean -> fieldCombinations.add(new FieldCombination(Collections.singletonList(tableFieldDataBean), transferModelId)));
        }
    }
}
