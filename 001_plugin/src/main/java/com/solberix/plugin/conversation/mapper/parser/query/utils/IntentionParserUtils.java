/*
 * Picks the display format for a calculated metric and writes it onto a CalculateMetric, choosing
 * among a fixed percentage format, the format stated in the parsed intention, and the format
 * configured for the metric's field. handleDataFormat is the entry point. It branches on the
 * calculation type and on whether the metric is a single field (MetricModel) or a two-operand
 * Expression, then calls the builder methods, each of which returns a new MetricDataFormat. The
 * support checks exclude rank types from both sources, and also exclude proportion and rate types
 * from the configured format. Separately, parseSwiftComputeType maps a CalcType to the compute
 * type, using the intention's last time unit.
 */
package com.solberix.plugin.conversation.mapper.parser.query.utils;

import com.solberix.plugin.conversation.bean.preload.MetricDataFormatBean;
import com.solberix.plugin.conversation.mapper.FieldParseInfo;
import com.solberix.plugin.conversation.mapper.ParserContext;
import com.solberix.plugin.conversation.model.bi.widget.base.SwiftComputeType;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.CalculateMetric;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.MetricDataFormat;
import com.solberix.plugin.conversation.model.intent.Calculation;
import com.solberix.plugin.conversation.model.intent.DataFormat;
import com.solberix.plugin.conversation.model.intent.Expression;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.intent.MetricBase;
import com.solberix.plugin.conversation.model.intent.MetricModel;
import com.solberix.plugin.conversation.model.intent.TimeUnit;
import com.solberix.plugin.conversation.model.intent.base.CalcType;
import com.solberix.plugin.conversation.model.intent.base.NumberUnitType;
import com.solberix.plugin.conversation.model.intent.base.OperatorType;
import com.solberix.plugin.conversation.model.intent.base.TimeUnitType;
import com.solberix.plugin.conversation.type.FormatStyle;
import com.solberix.plugin.conversation.type.NumberUnit;
import com.fr.stable.StringUtils;

import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IntentionParserUtils {
    /**
     * Branches are tried in order and the first match wins. When nothing matches, for example a
     * MetricModel with no intention format and no config, setMetricDataFormat is not called and
     * the metric keeps whatever format it already had.
     */
    public static void handleDataFormat(ParserContext parserContext, Calculation calculation, MetricBase metricBase, @Nullable CalcType hasDateRange, CalculateMetric calculateMetric) {
        // A YOY or MOM rate with a date range always gets the percentage format, even if an
        // intention or config format exists. Only the intention's precision is carried over.
        if (calculation.getCalc_date_range() != null && (calculation.getCalc_type() == CalcType.YOY_RATE || calculation.getCalc_type() == CalcType.MOM_RATE)) {
            MetricDataFormat metricDataFormat = buildPercentageDataFormat();
            DataFormat intentionDataFormat = calculation.getData_format();
            if (intentionDataFormat != null) {
                metricDataFormat.setPrecision(intentionDataFormat.getPrecision());
            }
            calculateMetric.setMetricDataFormat(metricDataFormat);
        } else if (metricBase instanceof MetricModel) {
            MetricModel metricModel = (MetricModel) metricBase;
            // The configured format, if any, comes from the field info looked up by the metric's
            // default table and field.
            FieldParseInfo fieldParseInfo = parserContext.getFieldParseInfo(metricModel.getDefault_table(), metricModel.getTable_field());
            Optional<MetricDataFormatBean> optionalMetricDataFormatBean = fieldParseInfo.getMetricDataFormat();
            // Both sources are usable here, so they are merged: the intention's settings override
            // the config, and the config fills the rest.
            if (isIntentionDataFormatPresentAndSupported(hasDateRange, calculation) && optionalMetricDataFormatBean.isPresent() && isConfigDataFormatSupported(hasDateRange)) {
                MetricDataFormatBean dataFormatBean = optionalMetricDataFormatBean.get();
                MetricDataFormat metricDataFormat = buildMetricDataFormatFromIntentionAndConfig(calculation, dataFormatBean);
                calculateMetric.setMetricDataFormat(metricDataFormat);
            } else if (isIntentionDataFormatPresentAndSupported(hasDateRange, calculation)) {
                MetricDataFormat metricDataFormat;
                // For percentage types the intention's number unit is dropped and only its
                // precision is kept on the percentage format.
                if (isPercentageCalcType(calculation)) {
                    metricDataFormat = buildPercentageDataFormat();
                    DataFormat intentionDataFormat = calculation.getData_format();
                    // The data format is non-null here because
                    // isIntentionDataFormatPresentAndSupported has just checked it.
                    assert intentionDataFormat != null;
                    metricDataFormat.setPrecision(intentionDataFormat.getPrecision());
                } else {
                    metricDataFormat = buildMetricDataFormatFromIntention(calculation);
                }
                calculateMetric.setMetricDataFormat(metricDataFormat);
            } else if (optionalMetricDataFormatBean.isPresent() && isConfigDataFormatSupported(hasDateRange)) {
                MetricDataFormatBean dataFormatBean = optionalMetricDataFormatBean.get();
                MetricDataFormat metricDataFormat = buildMetricDataFormatFromConfig(dataFormatBean);
                calculateMetric.setMetricDataFormat(metricDataFormat);
            } else if (isPercentageCalcType(calculation)) {
                MetricDataFormat metricDataFormat = buildPercentageDataFormat();
                calculateMetric.setMetricDataFormat(metricDataFormat);
            }
        } else if (isPercentageCalcType(calculation)) {
            MetricDataFormat metricDataFormat = buildPercentageDataFormat();
            calculateMetric.setMetricDataFormat(metricDataFormat);
        } else if (metricBase instanceof Expression) {
            if (calculation.getData_format() != null) {
                MetricDataFormat metricDataFormat = buildMetricDataFormatFromIntention(calculation);
                calculateMetric.setMetricDataFormat(metricDataFormat);
            } else {
                Expression expression = (Expression) metricBase;
                // Operands are combined only when both are plain fields; nested expressions get no
                // format here.
                if (expression.getLeft() instanceof MetricModel && expression.getRight() instanceof MetricModel) {
                    MetricModel left = (MetricModel) expression.getLeft();
                    MetricModel right = (MetricModel) expression.getRight();
                    FieldParseInfo leftFieldParseInfo = parserContext.getFieldParseInfo(left.getDefault_table(), left.getTable_field());
                    FieldParseInfo rightFieldParseInfo = parserContext.getFieldParseInfo(right.getDefault_table(), right.getTable_field());
                    MetricDataFormat metricDataFormat = buildMetricDataFormatForExpression(expression.getOperator_type(), leftFieldParseInfo, rightFieldParseInfo);
                    // The merged format is built first but is applied only when at least one
                    // operand has a configured format.
                    if (leftFieldParseInfo.getMetricDataFormat().isPresent() || rightFieldParseInfo.getMetricDataFormat().isPresent()) {
                        calculateMetric.setMetricDataFormat(metricDataFormat);
                    }
                }
            }
        }
    }

    /**
     * True for MOM_RATE, PROPORTION, GROUP_BY_PROPORTION and YOY_RATE.
     */
    public static boolean isPercentageCalcType(Calculation calculation) {
        return calculation.getCalc_type() == CalcType.MOM_RATE || calculation.getCalc_type() == CalcType.PROPORTION
                || calculation.getCalc_type() == CalcType.GROUP_BY_PROPORTION || calculation.getCalc_type() == CalcType.YOY_RATE
                || calculation.getCalc_type() == CalcType.MOM_RATE;
    }

    /**
     * A precision of -1 means the intention gave no precision, and NumberUnitType.NONE means it
     * gave no unit; the four branches cover every combination of the two. Example: unit NONE with
     * precision 2 gives DIGIT style, precision 2, and suffix, unit, separator and header flag from
     * the config. A unit with precision -1 gives AUTO style, precision -1, the intention's unit,
     * and the header percent turned off.
     */
    public static @NotNull MetricDataFormat buildMetricDataFormatFromIntentionAndConfig(Calculation calculation, @NotNull MetricDataFormatBean dataFormatBean) {
        MetricDataFormat metricDataFormat = new MetricDataFormat();
        DataFormat intentionDataFormat = calculation.getData_format();
        assert intentionDataFormat != null;
        // Neither value was given, so the result is just a copy of the config.
        if (intentionDataFormat.getNumber_unit() == NumberUnitType.NONE && intentionDataFormat.getPrecision() == -1) {
            return buildMetricDataFormatFromConfig(dataFormatBean);
        } else if (intentionDataFormat.getNumber_unit() == NumberUnitType.NONE && intentionDataFormat.getPrecision() != -1) {
            metricDataFormat.setFormatStyle(FormatStyle.DIGIT);
            metricDataFormat.setPrecision(intentionDataFormat.getPrecision());
            metricDataFormat.setSuffix(dataFormatBean.getSuffix());
            metricDataFormat.setNumberUnit(dataFormatBean.getNumberUnit());
            metricDataFormat.setThousandSeparator(dataFormatBean.isThousandSeparator());
            metricDataFormat.setShowHeaderPercent(dataFormatBean.isShowHeaderPercent());
        } else if (intentionDataFormat.getNumber_unit() != NumberUnitType.NONE && intentionDataFormat.getPrecision() != -1) {
            metricDataFormat.setFormatStyle(FormatStyle.DIGIT);
            metricDataFormat.setSuffix(dataFormatBean.getSuffix());
            metricDataFormat.setPrecision(intentionDataFormat.getPrecision());
            // The intention's unit is converted by passing the name of its enum constant to
            // NumberUnit.getNumberUnit.
            metricDataFormat.setNumberUnit(NumberUnit.getNumberUnit(intentionDataFormat.getNumber_unit().toString()));
            metricDataFormat.setShowHeaderPercent(false);
            metricDataFormat.setThousandSeparator(dataFormatBean.isThousandSeparator());
        } else if (intentionDataFormat.getNumber_unit() != NumberUnitType.NONE && intentionDataFormat.getPrecision() == -1) {
            metricDataFormat.setFormatStyle(FormatStyle.AUTO);
            metricDataFormat.setSuffix(dataFormatBean.getSuffix());
            metricDataFormat.setPrecision(intentionDataFormat.getPrecision());
            metricDataFormat.setNumberUnit(NumberUnit.getNumberUnit(intentionDataFormat.getNumber_unit().toString()));
            metricDataFormat.setShowHeaderPercent(false);
            metricDataFormat.setThousandSeparator(dataFormatBean.isThousandSeparator());
        }
        return metricDataFormat;
    }

    /**
     * DIGIT style is set only when a unit or a precision was given; otherwise the style keeps
     * MetricDataFormat's default. Precision and unit are copied either way, so -1 and the NONE
     * unit pass through unchanged.
     */
    public static @NotNull MetricDataFormat buildMetricDataFormatFromIntention(Calculation calculation) {
        MetricDataFormat metricDataFormat = new MetricDataFormat();
        DataFormat intentionDataFormat = calculation.getData_format();
        assert intentionDataFormat != null;
        if (intentionDataFormat.getNumber_unit() != NumberUnitType.NONE || intentionDataFormat.getPrecision() != -1) {
            metricDataFormat.setFormatStyle(FormatStyle.DIGIT);
        }
        metricDataFormat.setPrecision(intentionDataFormat.getPrecision());
        metricDataFormat.setNumberUnit(NumberUnit.getNumberUnit(intentionDataFormat.getNumber_unit().toString()));
        return metricDataFormat;
    }

    /**
     * Straight copy of all six configured fields, with nothing taken from the intention.
     */
    public static @NotNull MetricDataFormat buildMetricDataFormatFromConfig(MetricDataFormatBean metricDataFormatBean) {
        MetricDataFormat metricDataFormat = new MetricDataFormat();
        metricDataFormat.setNumberUnit(metricDataFormatBean.getNumberUnit());
        metricDataFormat.setPrecision(metricDataFormatBean.getPrecision());
        metricDataFormat.setSuffix(metricDataFormatBean.getSuffix());
        metricDataFormat.setThousandSeparator(metricDataFormatBean.isThousandSeparator());
        metricDataFormat.setFormatStyle(metricDataFormatBean.getFormatStyle());
        metricDataFormat.setShowHeaderPercent(metricDataFormatBean.isShowHeaderPercent());
        return metricDataFormat;
    }

    /**
     * The two operands' configured formats are combined, and a missing format counts as no
     * separator, precision -1, no unit and suffix "". The style is always DIGIT.
     */
    public static @NotNull MetricDataFormat buildMetricDataFormatForExpression(OperatorType operatorType, FieldParseInfo leftFieldParseInfo, FieldParseInfo rightFieldParseInfo) {
        MetricDataFormat metricDataFormat = new MetricDataFormat();
        Optional<MetricDataFormatBean> leftDataFormatOpt = leftFieldParseInfo.getMetricDataFormat();
        Optional<MetricDataFormatBean> rightDataFormatOpt = rightFieldParseInfo.getMetricDataFormat();
        // The thousands separator is on if either side has it on.
        metricDataFormat.setThousandSeparator(leftDataFormatOpt.map(MetricDataFormatBean::isThousandSeparator).orElse(false) ||
                rightDataFormatOpt.map(MetricDataFormatBean::isThousandSeparator).orElse(false));
        // The larger precision wins. For example, left 2 and right missing (-1) gives 2.
        metricDataFormat.setPrecision(Math.max(leftDataFormatOpt.map(MetricDataFormatBean::getPrecision).orElse(-1),
                rightDataFormatOpt.map(MetricDataFormatBean::getPrecision).orElse(-1)));
        metricDataFormat.setFormatStyle(FormatStyle.DIGIT);
        NumberUnit leftNumberUnit = leftDataFormatOpt.map(MetricDataFormatBean::getNumberUnit).orElse(null);
        NumberUnit rightNumberUnit = rightDataFormatOpt.map(MetricDataFormatBean::getNumberUnit).orElse(null);
        String leftSuffix = leftDataFormatOpt.map(MetricDataFormatBean::getSuffix).orElse("");
        String rightSuffix = rightDataFormatOpt.map(MetricDataFormatBean::getSuffix).orElse("");
        // When at least one side has a unit and both suffixes match, the number unit is left unset
        // and the auto time unit flag is turned on instead. Otherwise the unit is forced to NONE
        // and no suffix is set.
        if ((leftNumberUnit != null || rightNumberUnit != null) && StringUtils.equals(leftSuffix, rightSuffix)) {
            // The shared suffix is kept only for addition and subtraction; other operators leave
            // the suffix unset.
            if (operatorType == OperatorType.ADD || operatorType == OperatorType.SUB) {
                metricDataFormat.setSuffix(leftSuffix);
            }
            metricDataFormat.setAutoTimeUnit(true);
        } else {
            metricDataFormat.setNumberUnit(NumberUnit.NONE);
        }
        return metricDataFormat;
    }


    /**
     * The intention format counts only when it is present and the type is not a rank.
     */
    public static boolean isIntentionDataFormatPresentAndSupported(CalcType hasDateRange, Calculation calculation) {
        return calculation.getData_format() != null && isIntentionDataFormatSupported(hasDateRange);
    }


    /**
     * Same test that handleDataFormat performs inline for the configured format.
     */
    public static boolean isConfigDataFormatPresentAndSupported(Optional<MetricDataFormatBean> optionalMetricDataFormatBean, CalcType hasDateRange) {
        return optionalMetricDataFormatBean.isPresent() && isConfigDataFormatSupported(hasDateRange);
    }

    /**
     * Fixed percentage format: two decimals, thousands separator on, no number unit, header
     * percent off. Callers may overwrite the precision afterwards.
     */
    public static @NotNull MetricDataFormat buildPercentageDataFormat() {
        MetricDataFormat metricDataFormat = new MetricDataFormat();
        metricDataFormat.setFormatStyle(FormatStyle.PERCENTAGE);
        metricDataFormat.setPrecision(2);
        metricDataFormat.setShowHeaderPercent(false);
        metricDataFormat.setThousandSeparator(true);
        metricDataFormat.setNumberUnit(NumberUnit.NONE);
        return metricDataFormat;
    }

    /**
     * Only the two rank types reject the intention's format; any other value, including null, is
     * accepted.
     */
    public static boolean isIntentionDataFormatSupported(CalcType hasDateRange) {
        return hasDateRange != CalcType.RANK && hasDateRange != CalcType.RANK_ASC;
    }

    /**
     * Rejects the rank types plus the proportion and rate types. For those, handleDataFormat falls
     * back to the percentage format instead of the configured one.
     */
    public static boolean isConfigDataFormatSupported(CalcType hasDateRange) {
        return hasDateRange != CalcType.RANK && hasDateRange != CalcType.RANK_ASC && hasDateRange != CalcType.PROPORTION && hasDateRange != CalcType.GROUP_BY_PROPORTION && hasDateRange != CalcType.YOY_RATE && hasDateRange != CalcType.MOM_RATE;
    }


    /**
     * Granularity is taken from the last entry of the time unit list. An empty list leaves it
     * null, so no YEAR check matches and the year-over-year types keep their year-based compute
     * types. A null calcType throws NullPointerException from the switch.
     */
    public static @NotNull SwiftComputeType parseSwiftComputeType(CalcType calcType, Intention intention) {
        List<TimeUnit> timeUnitList = intention.getTime_unit_list();
        TimeUnitType timeUnitType = null;
        if (!timeUnitList.isEmpty()) {
            timeUnitType = timeUnitList.get(timeUnitList.size() - 1).getTime_unit();
        }
        // At year granularity each year-over-year type is mapped to its period-over-period
        // counterpart.
        switch (calcType) {
            case PROPORTION:
                return SwiftComputeType.PROPORTION;
            case GROUP_BY_PROPORTION:
                return SwiftComputeType.GROUP_BY_PROPORTION;
            case YOY_RATE:
                // 时间颗粒度是年时转为环比
                if (timeUnitType == TimeUnitType.YEAR) {
                    return SwiftComputeType.MOM_RATE;
                } else {
                    return SwiftComputeType.YOY_RATE_YEAR;
                }
            case YOY_VALUE:
                // YOY_VALUE at year granularity becomes CIRCLE, the same compute type as
                // MOM_VALUE.
                if (timeUnitType == TimeUnitType.YEAR) {
                    return SwiftComputeType.CIRCLE;
                }
                return SwiftComputeType.SYNC_YEAR;
            case YOY_GROWTH:
                // 时间颗粒度是年时转为环比
                if (timeUnitType == TimeUnitType.YEAR) {
                    return SwiftComputeType.MOM_GROWTH;
                } else {
                    return SwiftComputeType.YOY_GROWTH_YEAR;
                }
            case MOM_RATE:
                return SwiftComputeType.MOM_RATE;
            case MOM_GROWTH:
                return SwiftComputeType.MOM_GROWTH;
            case MOM_VALUE:
                return SwiftComputeType.CIRCLE;
            case ACCUMULATE:
                return SwiftComputeType.CUMULATIVE;
            case RANK:
                return SwiftComputeType.GROUP_BY_DESC_RANK;
            case RANK_ASC:
                return SwiftComputeType.GROUP_BY_ASC_RANK;
            // Any CalcType not listed above, including any added later, fails here with a
            // RuntimeException naming the value.
            default:
                throw new RuntimeException("Not support calType :" + calcType);
        }
    }
}
