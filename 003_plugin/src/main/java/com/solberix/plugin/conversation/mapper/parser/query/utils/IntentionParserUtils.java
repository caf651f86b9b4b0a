/*
 * Chooses how a calculated metric's numbers are displayed, and maps an intent's calculation type
 * to the compute type used by the widget. handleDataFormat is the entry point. It weighs the
 * format written in the intention against the format configured for the underlying table field and
 * the kind of calculation. It then builds a MetricDataFormat with one of the build helpers and
 * stores it on the CalculateMetric, or leaves the metric untouched when no rule applies. The
 * static helpers share no state, and every builder returns a new MetricDataFormat. A precision of
 * -1 is treated throughout as "no precision given".
 */
package com.solberix.plugin.conversation.mapper.parser.query.utils;

import com.solberix.plugin.ai.base.mapper.FieldParseInfo;
import com.solberix.plugin.ai.base.mapper.ParserContext;
import com.solberix.plugin.ai.base.model.bi.widget.base.SwiftComputeType;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.CalculateMetric;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.MetricDataFormat;
import com.solberix.plugin.ai.base.model.intent.Calculation;
import com.solberix.plugin.conversation.model.intent.DataFormat;
import com.solberix.plugin.ai.base.model.intent.Expression;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.conversation.model.intent.MetricBase;
import com.solberix.plugin.ai.base.model.intent.MetricModel;
import com.solberix.plugin.ai.base.model.intent.TimeUnit;
import com.solberix.plugin.ai.base.model.intent.base.CalcType;
import com.solberix.plugin.ai.base.model.intent.base.NumberUnitType;
import com.solberix.plugin.ai.base.model.intent.base.OperatorType;
import com.solberix.plugin.ai.base.model.intent.base.TimeUnitType;
import com.solberix.plugin.conversation.bean.preload.MetricDataFormatBean;
import com.solberix.plugin.conversation.type.FormatStyle;
import com.solberix.plugin.conversation.type.NumberUnit;
import com.fr.stable.StringUtils;

import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IntentionParserUtils {

    /**
     * Branches are tried in a fixed order, and the first match wins. First comes a year-on-year or
     * month-on-month rate over a date range, then a single field, then any other percentage type,
     * then an expression. calcType is tested separately from calculation's own calc type. Because
     * it may be null, and both support checks compare against specific constants, a null calcType
     * counts as supported by both.
     */
    public static void handleDataFormat(ParserContext context, Calculation calculation, MetricBase metricBase, @Nullable CalcType calcType, CalculateMetric calculateMetric) {
        // Rates over a date range always show as percentages. A precision from the intention
        // replaces the default of 2, for example giving 0 decimals instead of 2.35%.
        if (calculation.getCalc_date_range() != null && (calculation.getCalc_type() == CalcType.YOY_RATE || calculation.getCalc_type() == CalcType.MOM_RATE)) {
            MetricDataFormat metricDataFormat = buildPercentageDataFormat();
            DataFormat dataFormat = calculation.getData_format();
            if (dataFormat != null) {
                metricDataFormat.setPrecision(dataFormat.getPrecision());
            }
            calculateMetric.setMetricDataFormat(metricDataFormat);
        } else if (metricBase instanceof MetricModel) {
            MetricModel metricModel = (MetricModel) metricBase;
            FieldParseInfo fieldParseInfo = context.getFieldParseInfo(metricModel.getDefault_table(),
                    metricModel.getTable_field());
            Optional<MetricDataFormatBean> optionalMetricDataFormatBean = fieldParseInfo.getMetricDataFormat();
            // For a single field, the intention's format and the field's configured format are
            // merged when both exist and the calc type allows both. Otherwise whichever one is
            // usable is taken, with the intention checked first. Percentage types with neither
            // format get the fixed percentage style.
            if (isIntentionDataFormatPresentAndSupported(calcType, calculation) && optionalMetricDataFormatBean.isPresent() && isConfigDataFormatSupported(calcType)) {
                MetricDataFormatBean dataFormatBean = optionalMetricDataFormatBean.get();
                MetricDataFormat metricDataFormat = buildMetricDataFormatFromIntentionAndConfig(calculation, dataFormatBean);
                calculateMetric.setMetricDataFormat(metricDataFormat);
            } else if (isIntentionDataFormatPresentAndSupported(calcType, calculation)) {
                MetricDataFormat metricDataFormat;
                if (isPercentageCalcType(calculation)) {
                    metricDataFormat = buildPercentageDataFormat();
                    DataFormat dataFormat = calculation.getData_format();
                    // Guaranteed non-null by isIntentionDataFormatPresentAndSupported in the
                    // condition above; the assert only runs when assertions are enabled.
                    assert dataFormat != null;
                    metricDataFormat.setPrecision(dataFormat.getPrecision());
                } else {
                    metricDataFormat = buildMetricDataFormatFromIntention(calculation);
                }
                calculateMetric.setMetricDataFormat(metricDataFormat);
            } else if (optionalMetricDataFormatBean.isPresent() && isConfigDataFormatSupported(calcType)) {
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
            // An explicit intention format on an expression is used as-is, without checking
            // calcType support.
            if (calculation.getData_format() != null) {
                MetricDataFormat metricDataFormat = buildMetricDataFormatFromIntention(calculation);
                calculateMetric.setMetricDataFormat(metricDataFormat);
            } else {
                Expression expression = (Expression) metricBase;
                // A derived format is built only when both operands are plain fields whose
                // configured formats can be looked up. Division is skipped, since the quotient
                // need not share its operands' unit or suffix. The result is stored only if at
                // least one operand has a configured format.
                if (expression.getLeft() instanceof MetricModel && expression.getRight() instanceof MetricModel) {
                    MetricModel left = (MetricModel) expression.getLeft();
                    MetricModel right = (MetricModel) expression.getRight();
                    FieldParseInfo leftFieldParseInfo = context.getFieldParseInfo(left.getDefault_table(),
                            left.getTable_field());
                    FieldParseInfo rightFieldParseInfo = context.getFieldParseInfo(right.getDefault_table(),
                            right.getTable_field());
                    if (expression.getOperator_type() != OperatorType.DIV) {
                        MetricDataFormat metricDataFormat = buildMetricDataFormatForExpression(expression.getOperator_type(), leftFieldParseInfo, rightFieldParseInfo, calcType);
                        if (leftFieldParseInfo.getMetricDataFormat().isPresent() || rightFieldParseInfo.getMetricDataFormat().isPresent()) {
                            calculateMetric.setMetricDataFormat(metricDataFormat);
                        }
                    }
                }
            }
        }
    }

    /**
     * Lists the calc types whose result is a ratio: proportions and the two rate types.
     */
    public static boolean isPercentageCalcType(Calculation calculation) {
        return calculation.getCalc_type() == CalcType.MOM_RATE || calculation.getCalc_type() == CalcType.PROPORTION || calculation.getCalc_type() == CalcType.GROUP_BY_PROPORTION || calculation.getCalc_type() == CalcType.YOY_RATE || calculation.getCalc_type() == CalcType.MOM_RATE;
    }

    @NotNull
    public static MetricDataFormat buildMetricDataFormatFromIntentionAndConfig(Calculation calculation, @NotNull MetricDataFormatBean dataFormatBean) {
        MetricDataFormat metricDataFormat = new MetricDataFormat();
        DataFormat dataFormat = calculation.getData_format();
        assert dataFormat != null;
        if (dataFormat.getNumber_unit() == NumberUnitType.NONE && dataFormat.getPrecision() == -1) {
            return buildMetricDataFormatFromConfig(dataFormatBean);
        } else if (dataFormat.getNumber_unit() == NumberUnitType.NONE && dataFormat.getPrecision() != -1) {
            metricDataFormat.setFormatStyle(FormatStyle.DIGIT);
            metricDataFormat.setPrecision(dataFormat.getPrecision());
            metricDataFormat.setSuffix(dataFormatBean.getSuffix());
            metricDataFormat.setNumberUnit(dataFormatBean.getNumberUnit());
            metricDataFormat.setThousandSeparator(dataFormatBean.isThousandSeparator());
            metricDataFormat.setShowHeaderPercent(dataFormatBean.isShowHeaderPercent());
        } else if (dataFormat.getNumber_unit() != NumberUnitType.NONE && dataFormat.getPrecision() != -1) {
            metricDataFormat.setFormatStyle(FormatStyle.DIGIT);
            metricDataFormat.setSuffix(dataFormatBean.getSuffix());
            metricDataFormat.setPrecision(dataFormat.getPrecision());
            metricDataFormat.setNumberUnit(NumberUnit.getNumberUnit(dataFormat.getNumber_unit().toString()));
            metricDataFormat.setShowHeaderPercent(false);
            metricDataFormat.setThousandSeparator(dataFormatBean.isThousandSeparator());
        } else if (dataFormat.getNumber_unit() != NumberUnitType.NONE && dataFormat.getPrecision() == -1) {
            metricDataFormat.setFormatStyle(FormatStyle.AUTO);
            metricDataFormat.setSuffix(dataFormatBean.getSuffix());
            metricDataFormat.setPrecision(dataFormat.getPrecision());
            metricDataFormat.setNumberUnit(NumberUnit.getNumberUnit(dataFormat.getNumber_unit().toString()));
            metricDataFormat.setShowHeaderPercent(false);
            metricDataFormat.setThousandSeparator(dataFormatBean.isThousandSeparator());
        }
        return metricDataFormat;
    }

    @NotNull
    public static MetricDataFormat buildMetricDataFormatFromIntention(Calculation calculation) {
        MetricDataFormat metricDataFormat = new MetricDataFormat();
        DataFormat dataFormat = calculation.getData_format();
        assert dataFormat != null;
        if (dataFormat.getNumber_unit() != NumberUnitType.NONE || dataFormat.getPrecision() != -1) {
            metricDataFormat.setFormatStyle(FormatStyle.DIGIT);
        }
        metricDataFormat.setPrecision(dataFormat.getPrecision());
        metricDataFormat.setNumberUnit(NumberUnit.getNumberUnit(dataFormat.getNumber_unit().toString()));
        return metricDataFormat;
    }

    @NotNull
    public static MetricDataFormat buildMetricDataFormatFromConfig(MetricDataFormatBean metricDataFormatBean) {
        MetricDataFormat metricDataFormat = new MetricDataFormat();
        metricDataFormat.setNumberUnit(metricDataFormatBean.getNumberUnit());
        metricDataFormat.setPrecision(metricDataFormatBean.getPrecision());
        metricDataFormat.setSuffix(metricDataFormatBean.getSuffix());
        metricDataFormat.setThousandSeparator(metricDataFormatBean.isThousandSeparator());
        metricDataFormat.setFormatStyle(metricDataFormatBean.getFormatStyle());
        metricDataFormat.setShowHeaderPercent(metricDataFormatBean.isShowHeaderPercent());
        return metricDataFormat;
    }

    @NotNull
    public static MetricDataFormat buildMetricDataFormatForExpression(OperatorType operatorType, FieldParseInfo leftFieldParseInfo, FieldParseInfo rightFieldParseInfo, CalcType calcType) {
        MetricDataFormat metricDataFormat = new MetricDataFormat();
        Optional<MetricDataFormatBean> leftDataFormatOpt = leftFieldParseInfo.getMetricDataFormat();
        Optional<MetricDataFormatBean> rightDataFormatOpt = rightFieldParseInfo.getMetricDataFormat();
        // The thousand separator is shown if either operand shows it.
        metricDataFormat.setThousandSeparator(leftDataFormatOpt.map(MetricDataFormatBean::isThousandSeparator).orElse(false) || rightDataFormatOpt.map(MetricDataFormatBean::isThousandSeparator).orElse(false));
        // Rank results drop precision to -1. Otherwise the larger precision wins; for example,
        // left 2 with right missing gives max(2, -1) = 2.
        metricDataFormat.setPrecision(calcType != null && calcType.isRankType() ? -1 : Math.max(leftDataFormatOpt.map(MetricDataFormatBean::getPrecision).orElse(-1), rightDataFormatOpt.map(MetricDataFormatBean::getPrecision).orElse(-1)));
        metricDataFormat.setFormatStyle(FormatStyle.DIGIT);
        NumberUnit leftNumberUnit = leftDataFormatOpt.map(MetricDataFormatBean::getNumberUnit).orElse(null);
        NumberUnit rightNumberUnit = rightDataFormatOpt.map(MetricDataFormatBean::getNumberUnit).orElse(null);
        String leftSuffix = leftDataFormatOpt.map(MetricDataFormatBean::getSuffix).orElse("");
        String rightSuffix = rightDataFormatOpt.map(MetricDataFormatBean::getSuffix).orElse("");
        // Mixing suffixes, or having no unit on either side, clears the unit. Only sums and
        // differences keep the shared suffix, because a product or quotient of two suffixed values
        // is not in that suffix.
        if ((leftNumberUnit == null && rightNumberUnit == null) || !StringUtils.equals(leftSuffix, rightSuffix)) {
            metricDataFormat.setNumberUnit(NumberUnit.NONE);
        } else {
            if (operatorType == OperatorType.ADD || operatorType == OperatorType.SUB) {
                metricDataFormat.setSuffix(leftSuffix);
            }
            metricDataFormat.setAutoTimeUnit(true);
        }
        return metricDataFormat;
    }

    /**
     * True when the intention carries a format and calcType is not a rank type.
     */
    public static boolean isIntentionDataFormatPresentAndSupported(CalcType calcType, Calculation calculation) {
        return calculation.getData_format() != null && isIntentionDataFormatSupported(calcType);
    }

    /**
     * Combines the same two tests that handleDataFormat writes inline for the configured format.
     */
    public static boolean isConfigDataFormatPresentAndSupported(Optional<MetricDataFormatBean> optionalMetricDataFormatBean, CalcType calcType) {
        return optionalMetricDataFormatBean.isPresent() && isConfigDataFormatSupported(calcType);
    }

    @NotNull
    public static MetricDataFormat buildPercentageDataFormat() {
        MetricDataFormat metricDataFormat = new MetricDataFormat();
        metricDataFormat.setFormatStyle(FormatStyle.PERCENTAGE);
        metricDataFormat.setPrecision(2);
        metricDataFormat.setShowHeaderPercent(false);
        metricDataFormat.setThousandSeparator(true);
        metricDataFormat.setNumberUnit(NumberUnit.NONE);
        return metricDataFormat;
    }

    /**
     * Rank results are positions, so they take no display format from the intention.
     */
    public static boolean isIntentionDataFormatSupported(CalcType calcType) {
        return calcType != CalcType.RANK && calcType != CalcType.RANK_ASC;
    }

    /**
     * Ranks, proportions and rates are excluded because their values are not in the field's own
     * units, so the field's configured format would not fit them.
     */
    public static boolean isConfigDataFormatSupported(CalcType calcType) {
        return calcType != CalcType.RANK && calcType != CalcType.RANK_ASC && calcType != CalcType.PROPORTION && calcType != CalcType.GROUP_BY_PROPORTION && calcType != CalcType.YOY_RATE && calcType != CalcType.MOM_RATE;
    }

    @NotNull
    public static SwiftComputeType parseSwiftComputeType(CalcType calcType, Intention intention) {
        List<TimeUnit> timeUnitList = intention.getTime_unit_list();
        // the last time unit decides which year-on-year variant is used
        TimeUnitType timeUnitType = null;
        if (!timeUnitList.isEmpty()) {
            timeUnitType = timeUnitList.get(timeUnitList.size() - 1).getTime_unit();
        }
        switch (calcType) {
            case PROPORTION:
                return SwiftComputeType.PROPORTION;
            case GROUP_BY_PROPORTION:
                return SwiftComputeType.GROUP_BY_PROPORTION;
            case YOY_RATE:
                // A year-on-year request whose last time unit is YEAR is mapped to the
                // month-on-month compute types: rate, growth, or CIRCLE for the plain value.
                if (timeUnitType == TimeUnitType.YEAR) {
                    return SwiftComputeType.MOM_RATE;
                }
                return SwiftComputeType.YOY_RATE_YEAR;
            case YOY_VALUE:
                if (timeUnitType == TimeUnitType.YEAR) {
                    return SwiftComputeType.CIRCLE;
                }
                return SwiftComputeType.SYNC_YEAR;
            case YOY_GROWTH:
                if (timeUnitType == TimeUnitType.YEAR) {
                    return SwiftComputeType.MOM_GROWTH;
                }
                return SwiftComputeType.YOY_GROWTH_YEAR;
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
            // Any calc type without a case here, for example one only handled by the format logic
            // above, fails with a RuntimeException naming it.
            default:
                throw new RuntimeException("Not support calType :" + calcType);
        }
    }
}
