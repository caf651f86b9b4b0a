/*
 * Builds a localized one-line summary of an Intention. Its date ranges, dimension filters,
 * calculations and dimensions are each turned into a list of strings, and each list is wrapped by
 * getFormatDesc. The four results fill the "Fine-Plugin-ChatBI_Intention_Description" template.
 * getCalculationDesc checks the subject schema to decide whether a metric appears alone, with a
 * generic aggregate label, or with its own aggregate function. Filter descriptions take their
 * operator labels from getOperatorDesc.
 */
package com.solberix.plugin.conversation.task.utils;

import com.solberix.common.api.provider.ProviderFactory;
import com.solberix.plugin.ai.base.model.bi.widget.base.AggregateType;
import com.solberix.plugin.ai.base.model.intent.Calculation;
import com.solberix.plugin.ai.base.model.intent.DateRange;
import com.solberix.plugin.ai.base.model.intent.DimensionFilter;
import com.solberix.plugin.ai.base.model.intent.DimensionModel;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.conversation.model.intent.MetricBase;
import com.solberix.plugin.ai.base.model.intent.MetricModel;
import com.solberix.plugin.ai.base.model.intent.base.CalcType;
import com.solberix.plugin.ai.base.schema.FieldSymbols;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.ai.base.utils.DateRangeUtil;
import com.solberix.plugin.conversation.bean.common.AdditiveType;
import com.fr.stable.StringUtils;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class IntentionDescriptionUtils {
    /**
     * The four lists are streamed straight from the intention, so a null list throws
     * NullPointerException.
     */
    public static String getIntentionDescription(SubjectSchemaBean subjectSchemaBean, Intention intention, Locale locale) {
        List<@NotNull Calculation> calculationList = intention.getCalculation_list();
        List<String> calculationsDesc = calculationList.stream()
                .map(i -> getCalculationDesc(subjectSchemaBean, i,locale))
                .collect(Collectors.toList());

        List<@NotNull DimensionModel> dimensionList = intention.getDimension_list();
        List<String> dimensionsDesc = dimensionList.stream()
                .map(DimensionModel::getDisplay_mention)
                .collect(Collectors.toList());

        List<@NotNull DateRange> dateRangeList = intention.getDate_range_list();
        List<String> dateRangesDesc = dateRangeList.stream()
                .map(dateRange -> getDateRangeDesc(dateRange,locale))
                .collect(Collectors.toList());

        List<@NotNull DimensionFilter> dimensionFilterList = intention.getDimension_filter_list();
        List<String> dimensionFiltersDesc = dimensionFilterList.stream()
                .map(i -> getDimensionDesc(i,locale))
                .collect(Collectors.toList());
        // The template arguments go in the order date ranges, filters, calculations, dimensions,
        // which differs from the order they are computed above. The template's placeholders depend
        // on this order.
        return ProviderFactory.INSTANCE.getInternationalProvider()
                .getLocalText(locale,"Fine-Plugin-ChatBI_Intention_Description", new String[]{getFormatDesc(dateRangesDesc), getFormatDesc(dimensionFiltersDesc),
                        getFormatDesc(calculationsDesc),getFormatDesc(dimensionsDesc)});
    }

    private static String getFormatDesc(List<String> desc) {
        // An empty list shows as "/", and a non-empty one as "[x, y]", joined with comma and
        // space.
        if (CollectionUtils.isEmpty(desc)) {
            return "/";
        }
        return "[" + String.join(", ",desc) + "]";
    }

    @NotNull
    public static String getCalculationDesc(SubjectSchemaBean subjectSchemaBean, Calculation calculation, Locale locale) {
        MetricBase metric = calculation.getMetric();
        boolean isAggregate = false;
        boolean isNonAdditive = false;
        if (subjectSchemaBean != null && metric instanceof MetricModel) {
            MetricModel metricModel = (MetricModel) metric;
            TableFieldDataBean fieldDataBean = subjectSchemaBean.findFieldDataBeanByTableNameAndFieldName(metricModel.getDefault_table(), metricModel.getTable_field()).orElse(null);
            if (fieldDataBean != null) {
                FieldSymbols fieldSymbols = fieldDataBean.getFieldSymbols();
                isAggregate = fieldSymbols.getAdditiveType() == AdditiveType.SemiAdditive || fieldSymbols.isAggregate();
                isNonAdditive = fieldSymbols.getAdditiveType() == AdditiveType.NonAdditive;
            }
        }

        if (isNonAdditive) {
            // A non-additive metric is described by its mention alone, or "" when the mention is
            // null.
            return calculation.getMetric().getDisplay_mention() == null ? "" : calculation.getMetric().getDisplay_mention();
        }
        if (calculation.getCalc_type() == null) {
            // The result looks like "mention(agg)" without a calculation type and "mention(calc
            // agg)" with one.
            return String.format("%s(%s)", calculation.getMetric().getDisplay_mention(), getAggFunctionText(isAggregate, calculation, locale));
        } else {
            return String.format("%s(%s %s)", calculation.getMetric().getDisplay_mention(), CalcType.getCalcTypeDesc(calculation.getCalc_type(), locale), getAggFunctionText(isAggregate, calculation, locale));
        }
    }

    @NotNull
    private static String getDimensionDesc(DimensionFilter dimensionFilter, Locale locale) {
        // Values are joined with "," and no space, giving "<mention> <operator> A,B". Filters
        // without values, such as null checks, give "<mention> <operator>".
        if (CollectionUtils.isNotEmpty(dimensionFilter.getValues())) {
            return String.format("%s %s %s", dimensionFilter.getDimension().getDisplay_mention(), getOperatorDesc(dimensionFilter,locale), String.join(",", dimensionFilter.getValues()));
        } else {
            return String.format("%s %s", dimensionFilter.getDimension().getDisplay_mention(), getOperatorDesc(dimensionFilter,locale));
        }
    }

    private static String getDateRangeDesc(DateRange dateRange, Locale locale) {
        // "-1" at both ends means no limit. "-1" only as the start gives the end date followed by
        // the localized "before" text. Every other case, including "-1" only as the end, gives
        // "start-end" from DateRangeUtil.
        if (StringUtils.equals(dateRange.getFrom_date(), "-1") && StringUtils.equals(dateRange.getTo_date(), "-1")) {
            return ProviderFactory.INSTANCE.getInternationalProvider()
                    .getLocalText(locale,"Fine-Plugin-ChatBI_DateRange_Unlimit");
        } else if (StringUtils.equals(dateRange.getFrom_date(), "-1")) {
            return DateRangeUtil.getFormatEndDate(dateRange) + ProviderFactory.INSTANCE.getInternationalProvider()
                    .getLocalText(locale,"Fine-Plugin-ChatBI_DateRange_Before");
        } else {
            return DateRangeUtil.getFormatStartDate(dateRange) + "-" + DateRangeUtil.getFormatEndDate(dateRange);
        }
    }

    @NotNull
    private static String getOperatorDesc(DimensionFilter dimensionFilter, Locale locale) {
        // Switching on a String throws NullPointerException for a null operator. Any unrecognised
        // operator gets the same label as IN.
        switch (dimensionFilter.getOperator()) {
            case "IN":
                return ProviderFactory.INSTANCE.getInternationalProvider()
                        .getLocalText(locale,"Fine-Plugin-ChatBI_Intent_Dimension_Filter_Operator_Is");
            case "CONTAIN":
                return ProviderFactory.INSTANCE.getInternationalProvider()
                        .getLocalText(locale,"Fine-Plugin-ChatBI_Intent_Dimension_Filter_Operator_Contain");
            case "NOT_IN":
                return ProviderFactory.INSTANCE.getInternationalProvider()
                        .getLocalText(locale,"Fine-Plugin-ChatBI_Intent_Dimension_Filter_Operator_Not_In");
            case "NOT_CONTAIN":
                return ProviderFactory.INSTANCE.getInternationalProvider()
                        .getLocalText(locale,"Fine-Plugin-ChatBI_Intent_Dimension_Filter_Operator_Not_Contain");
            case "BEGIN_WITH":
                return ProviderFactory.INSTANCE.getInternationalProvider()
                        .getLocalText(locale,"Fine-Plugin-ChatBI_Intent_Dimension_Filter_Operator_Begin_With");
            case "END_WITH":
                return ProviderFactory.INSTANCE.getInternationalProvider()
                        .getLocalText(locale,"Fine-Plugin-ChatBI_Intent_Dimension_Filter_Operator_End_With");
            case "NOT_BEGIN_WITH":
                return ProviderFactory.INSTANCE.getInternationalProvider()
                        .getLocalText(locale,"Fine-Plugin-ChatBI_Intent_Dimension_Filter_Operator_Not_Begin_With");
            case "NOT_END_WITH":
                return ProviderFactory.INSTANCE.getInternationalProvider()
                        .getLocalText(locale,"Fine-Plugin-ChatBI_Intent_Dimension_Filter_Operator_Not_End_With");
            case "IS_NULL":
                return ProviderFactory.INSTANCE.getInternationalProvider()
                        .getLocalText(locale,"Fine-Plugin-ChatBI_Intent_Dimension_Filter_Operator_Is_Null");
            case "NOT_NULL":
                return ProviderFactory.INSTANCE.getInternationalProvider()
                        .getLocalText(locale,"Fine-Plugin-ChatBI_Intent_Dimension_Filter_Operator_Not_Null");
            default:
                return ProviderFactory.INSTANCE.getInternationalProvider()
                        .getLocalText(locale,"Fine-Plugin-ChatBI_Intent_Dimension_Filter_Operator_Is");
        }
    }

    @NotNull
    private static String getAggFunctionText(boolean isAggregate, Calculation calculation, Locale locale) {
        // A flagged aggregate gets the generic label whatever agg_func holds. Otherwise agg_func
        // is parsed into an AggregateType and its localized description is used.
        if (isAggregate) {
            return ProviderFactory.INSTANCE.getInternationalProvider()
                    .getLocalText(locale,"Fine-Plugin-ChatBI_Aggregate");
        }
        AggregateType aggregateType = AggregateType.parseAggregateType(calculation.getMetric().getAgg_func());
        return AggregateType.getAggregateDesc(aggregateType, locale);
    }
}
