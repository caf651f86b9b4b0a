/*
 * Decides whether a metric in a parsed intention is semi-additive and, for such metrics, builds a
 * formula string. The formula aggregates the metric field in a window over configured partition
 * fields and uses one non-additive dimension. Additivity comes either from the parsed field
 * symbols or from the preload field configuration, which is read through a shared repository.
 * translate collects the metric field, the window partition fields and the chosen non-additive
 * dimension, and numbers them as formula parameters through SemiAdditivityContext. It then builds
 * a SemiAdditivityExpressionView from those parameters and maps the parameter ids back to field
 * references in the resulting expression.
 */
package com.solberix.plugin.conversation.util;

import com.solberix.api.criterion.visitor.formula.FormulaParserUtils;
import com.solberix.base.tuple.Pair;
import com.solberix.data.fusion.api.bean.index.filter.IndexFilterBean;
import com.solberix.data.fusion.api.bean.index.filter.basic.EmptyFormulaIndexFilterBean;
import com.solberix.data.fusion.impl.helper.FormulaViewTranslator;
import com.solberix.data.fusion.impl.helper.IndexFilterToFilterEOVisitor;
import com.solberix.data.fusion.impl.helper.ViewParamInfo;
import com.solberix.expression.api.function.AggregateFunction;
import com.solberix.expression.api.view.ExpressionView;
import com.solberix.expression.api.view.FieldExpressionView;
import com.solberix.expression.api.view.FieldViews;
import com.solberix.expression.api.view.FilterExpressionView;
import com.solberix.expression.impl.eo.SemiAdditivityExpressionView;
import com.solberix.plugin.ai.base.mapper.FieldParseInfo;
import com.solberix.plugin.ai.base.mapper.ParserContext;
import com.solberix.plugin.ai.base.model.intent.Calculation;
import com.solberix.plugin.ai.base.model.intent.DimensionModel;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.conversation.model.intent.MetricBase;
import com.solberix.plugin.ai.base.model.intent.MetricModel;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.bean.common.AdditiveType;
import com.solberix.plugin.conversation.bean.preload.PreloadFieldConfigBean;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.repository.PreloadFieldConfigRepo;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;
import lombok.Data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class SemiAdditivityMetricUtil {

    /**
     * Looked up once when the class is initialised, so ConversationContext must be able to supply
     * the repository before any static method here is first called.
     */
    private static final PreloadFieldConfigRepo preloadFieldConfigRepo = ConversationContext.getBean(PreloadFieldConfigRepo.class);

    /**
     * True only when getSemiAdditiveMetricType yields SemiAdditive, and every fallback there
     * yields Additive, so an unresolved type counts as not semi-additive.
     */
    public static boolean isSemiAdditiveMetric(Calculation calculation, ParserContext context) {
        return getSemiAdditiveMetricType(calculation, context) == AdditiveType.SemiAdditive;
    }

    /**
     * Only MetricModel metrics are inspected: the field is resolved through the context by default
     * table and table field, and a missing additive type on its symbols reads as Additive. Any
     * other MetricBase is treated as Additive.
     */
    public static AdditiveType getSemiAdditiveMetricType(Calculation calculation, ParserContext context) {
        MetricBase metricBase = calculation.getMetric();
        if (metricBase instanceof MetricModel) {
            MetricModel metricModel = (MetricModel) metricBase;
            FieldParseInfo fieldInfo = context.getFieldParseInfo(metricModel.getDefault_table(), metricModel.getTable_field());
            AdditiveType additiveType = fieldInfo.getFieldSymbols().getAdditiveType();
            return additiveType == null ? AdditiveType.Additive : additiveType;
        }
        return AdditiveType.Additive;
    }

    /**
     * Reads the stored preload configuration by field id rather than the parsed symbols, and a
     * field with no stored config is Additive.
     */
    public static AdditiveType getAdditiveType(String fieldId) {
        PreloadFieldConfigBean preloadFieldConfigBean = preloadFieldConfigRepo.getByFieldId(fieldId);
        return preloadFieldConfigBean == null ? AdditiveType.Additive : preloadFieldConfigBean.getAdditiveType();
    }

    /**
     * Expects the metric to be a MetricModel, as the cast requires. Appends the window partition
     * fields, the chosen non-additive dimension and the metric field id to usedFields, so the
     * caller's list is changed as a side effect.
     */
    public static String translate(Calculation calculation, ParserContext context, List<String> usedFields) {
        MetricModel metricModel = (MetricModel) calculation.getMetric();
        TableFieldInfo fieldInfo = context.getFieldInfo(metricModel.getDefault_table(), metricModel.getTable_field());
        PreloadFieldConfigBean preloadFieldConfigBean = preloadFieldConfigRepo.getByFieldId(fieldInfo.getId());

        // Collect the dimensions of the intention, including those used in dimension filters
        Intention intention = context.intention();
        // Copied so that adding the filter dimensions does not change the intention's own
        // dimension list.
        List<DimensionModel> dimensionList = new ArrayList<>(intention.getDimension_list());
        intention.getDimension_filter_list().forEach(f -> dimensionList.add(f.getDimension()));
        List<String> dimensionFieldIds = dimensionList.stream().map(d -> context.getFieldInfo(d.getDefault_table(), d.getTable_field()).getId()).collect(Collectors.toList());

        // Non-additive dimensions the user is allowed to see
        List<String> nonAdditiveDimensionIds = filterFieldsWithAuth(context, preloadFieldConfigBean.getNonAdditiveDimensionIds());
        // Translation stops with a RuntimeException both when the config lists no such dimension
        // and when none of the listed ones pass filterFieldsWithAuth.
        if (CollectionUtils.isEmpty(nonAdditiveDimensionIds)) {
            throw new RuntimeException("\u4e0d\u53ef\u52a0\u7ef4\u5ea6\u4e3a\u7a7a\u6216\u8005\u7528\u6237\u6ca1\u6709\u6743\u9650");
        }

        // Prefer the single non-additive dimension that is also used in the query
        List<String> intersection = nonAdditiveDimensionIds.stream().filter(dimensionFieldIds::contains).collect(Collectors.toList());
        // Exactly one configured dimension that also appears in the query wins. With no match or
        // several matches, the first configured dimension that passed the filter is used. Example:
        // with configured [d1, d2], a query using only d2 gives d2, and a query using both gives
        // d1.
        String nonAdditiveDimensionId;
        if (intersection.isEmpty()) {
            nonAdditiveDimensionId = nonAdditiveDimensionIds.get(0);
        } else if (intersection.size() == 1) {
            nonAdditiveDimensionId = intersection.get(0);
        } else {
            nonAdditiveDimensionId = nonAdditiveDimensionIds.get(0);
        }

        // Partition fields pass the same filter, but an empty result is not rejected here and
        // simply gives an empty list of window field views.
        List<String> windowPartitionFields = filterFieldsWithAuth(context, preloadFieldConfigBean.getWindowPartitionFields());

        // Order matters because parameter ids are assigned by position: with partition fields p1
        // and p2 the list is [p1, p2, dim, metric], which are numbered makeId(0) through
        // makeId(3).
        List<String> filedList = new ArrayList<>(windowPartitionFields);
        filedList.add(nonAdditiveDimensionId);
        filedList.add(fieldInfo.getId());

        usedFields.addAll(filedList);
        SemiAdditivityContext semiAdditivityContext = new SemiAdditivityContext(filedList);

        // The metric's own aggregation name sets both the inner aggregation of the metric field
        // and the aggFunction passed below. The config's calculate type separately selects MIN or
        // MAX.
        int summaryType = getSummaryType(calculation.getMetric().getAgg_func());
        Map<String, String> toParams = semiAdditivityContext.getToParams();


        // With the empty filter bean, the metric is aggregated unfiltered unless the visitor turns
        // that bean into a filter view.
        ExpressionView expressionView = createExpressionView(fieldInfo.getId(), summaryType, new EmptyFormulaIndexFilterBean(), toParams);
        // Every view refers to formula parameter ids taken from toParams, not to raw field ids.
        List<ExpressionView> windowFieldViews = windowPartitionFields.stream().map(f -> FieldViews.field(toParams.get(f))).collect(Collectors.toList());
        FieldExpressionView nonAdditiveDimensionView = FieldViews.field(toParams.get(nonAdditiveDimensionId));

        AggregateFunction aggFunction = FormulaViewTranslator.getAggFunction(summaryType);
        SemiAdditivityExpressionView semiAdditivityExpressionView = new SemiAdditivityExpressionView(
            expressionView,
            windowFieldViews,
            nonAdditiveDimensionView,
            getCalculateFunction(preloadFieldConfigBean.getCalculateType().getValue()),
            aggFunction
        );

        // The built expression still holds parameter ids. replace$Id2Brackets maps them back to
        // field references through toBrackets, and only the rewritten string is kept.
        Pair<String, Map<String, String>> stringMapPair = FormulaParserUtils.replace$Id2Brackets(semiAdditivityExpressionView.toExpression(), semiAdditivityContext.getToBrackets());
        return stringMapPair.getFirst();
    }


    /**
     * Maps an aggregation name to its summary type code; unknown or missing names fall back to the sum code.
     */
    private static int getSummaryType(String aggFunction) {
        // Matching is case-sensitive and any unlisted name takes the default, so "MEDIAN" gives 7
        // while "median" gives 3.
        if (aggFunction == null) {
            return 3;
        }
        switch (aggFunction) {
            case "MAX":
                return 4;
            case "MIN":
                return 5;
            case "AVG":
                return 6;
            case "STDDEV":
                return 8;
            case "MEDIAN":
                return 7;
            case "VARIANCE":
                return 9;
            case "SUM":
            default:
                return 3;
        }
    }

    /**
     * Resolves each id through the context and keeps only those that yield a non-null
     * TableFieldInfo, returning the resolved ids in input order.
     */
    private static List<String> filterFieldsWithAuth(ParserContext context, List<String> fieldIds) {
        return fieldIds.stream().map(context::getFieldInfo).filter(Objects::nonNull).map(TableFieldInfo::getId).collect(Collectors.toList());
    }

    /**
     * Config values 0 and 2 both select MIN and 1 selects MAX. Any other value aborts translation
     * with IllegalArgumentException.
     */
    private static AggregateFunction getCalculateFunction(int calculateType) {
        switch (calculateType) {
            case 0:
            case 2:
                return AggregateFunction.MIN;
            case 1:
                return AggregateFunction.MAX;
            default:
                throw new IllegalArgumentException("calculateType is invalid");
        }
    }

    /**
     * Builds a two-way mapping between field ids and parameter ids generated from each list
     * position. If a field id occurs twice, toParams keeps the later position, while toBrackets
     * maps both generated ids to that field.
     */
    private static ViewParamInfo getViewParam(List<String> params) {
        Map<String, String> toParams = new HashMap<>();
        Map<String, String> toBrackets = new HashMap<>();
        for (int i = 0; i < params.size(); i++) {
            String paramId = params.get(i);
            String id = FormulaParserUtils.makeId(i);
            toParams.put(paramId, id);
            toBrackets.put(id, paramId);
        }
        return new ViewParamInfo(toParams, toBrackets);
    }

    /**
     * fieldId is looked up in toParams, so it must be one of the mapped fields. A filter view,
     * when the bean yields one, is attached to the aggregation; otherwise a plain aggregated field
     * is returned.
     */
    protected static ExpressionView createExpressionView(String fieldId, int summaryType, IndexFilterBean filterBean, Map<String, String> toParams) {
        AggregateFunction aggFunction = FormulaViewTranslator.getAggFunction(summaryType);
        Optional<FilterExpressionView> filterExpressionView = getFilterEVO(filterBean, toParams);
        return filterExpressionView.map(value -> FieldViews.aggField(toParams.get(fieldId), aggFunction, value))
            .orElseGet(() -> FieldViews.aggField(toParams.get(fieldId), aggFunction));
    }

    /**
     * A null bean and any exception from the visitor both give an empty Optional. The exception is
     * only logged, so a filter that fails to parse leaves the aggregate unfiltered.
     */
    private static Optional<FilterExpressionView> getFilterEVO(IndexFilterBean filterBean, Map<String, String> toParams) {
        return Optional.ofNullable(filterBean)
            .flatMap(bean -> {
                try {
                    return bean.accept(new IndexFilterToFilterEOVisitor(toParams));
                } catch (Exception e) {
                    FineLoggerFactory.getLogger().error(e, "filter parse error !");
                    return Optional.empty();
                }
            });
    }

    @Data
    private static class SemiAdditivityContext {
        private ViewParamInfo viewParamInfo;
        // field id -> formula parameter id
        private Map<String, String> toParams;
        // formula parameter id -> field id
        private Map<String, String> toBrackets;

        public SemiAdditivityContext(List<String> params) {
            viewParamInfo = getViewParam(params);
            toParams = viewParamInfo.getToParams();
            toBrackets = viewParamInfo.getToBrackets();
        }
    }

}
