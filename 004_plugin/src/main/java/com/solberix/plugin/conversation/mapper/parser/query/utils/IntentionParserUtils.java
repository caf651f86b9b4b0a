/*
 * Builds the display format of a computed metric and maps calculation types to SwiftComputeType.
 * handleDataFormat, the entry point, looks up the configured format of a MetricModel's table field
 * through the ParserContext and picks one source in fixed order: merged intention and config,
 * intention alone, config alone, or a default percentage. Rank types accept neither source, and
 * PROPORTION, YOY_RATE and MOM_RATE accept no config format. In the intention format,
 * NumberUnitType.NONE and precision -1 count as not given. parseSwiftComputeType picks year-based
 * or month-based targets from the intention's last time unit.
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
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.intent.MetricBase;
import com.solberix.plugin.conversation.model.intent.MetricModel;
import com.solberix.plugin.conversation.model.intent.TimeUnit;
import com.solberix.plugin.conversation.model.intent.base.CalcType;
import com.solberix.plugin.conversation.model.intent.base.NumberUnitType;
import com.solberix.plugin.conversation.model.intent.base.TimeUnitType;
import com.solberix.plugin.conversation.type.FormatStyle;
import com.solberix.plugin.conversation.type.NumberUnit;

import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IntentionParserUtils {


    /**
     * 处理数据格式
     * <p>
     * 该方法用于处理指标的数据格式，根据提供的指标、计算类型和配置信息，设置相应的数据格式。
     *
     * @param context         上下文信息，包含字段解析信息等。
     * @param calculation     计算信息，包含数据格式信息。
     * @param metricBase      指标信息，可能是指标模型或其他类型的指标。
     * @param calType         计算类型，用于判断是否支持特定的数据格式。
     * @param calculateMetric 计算指标对象，用于设置最终的数据格式。
     */
    public static void handleDataFormat(ParserContext context, Calculation calculation, MetricBase metricBase, @Nullable CalcType calType, CalculateMetric calculateMetric) {
        // Only a MetricModel has a table field to look up a configured format; any other
        // MetricBase gets at most the default percentage format below.
        if (metricBase instanceof MetricModel) {
            MetricModel metricModel = (MetricModel) metricBase;
            FieldParseInfo fieldParseInfo = context.getFieldParseInfo(metricModel.getDefault_table(), metricModel.getTable_field());
            Optional<MetricDataFormatBean> optionalMetricDataFormatBean = fieldParseInfo.getMetricDataFormat();
            // Branch order sets priority. calType is a separate parameter from
            // calculation.getCalc_type(): the support checks use calType, while the percentage
            // checks use the calculation's own type. E.g. a PROPORTION metric with both formats
            // present fails this branch, since config is unsupported for PROPORTION, and takes the
            // next one.
            if (isIntentionDataFormatPresentAndSupported(calType, calculation) && optionalMetricDataFormatBean.isPresent() && isConfigDataFormatSupported(calType)) {
                MetricDataFormatBean dataFormatBean = optionalMetricDataFormatBean.get();
                MetricDataFormat metricDataFormat = buildMetricDataFormatFromIntentionAndConfig(calculation, dataFormatBean);
                calculateMetric.setMetricDataFormat(metricDataFormat);
            } else if (isIntentionDataFormatPresentAndSupported(calType, calculation)) {
                MetricDataFormat metricDataFormat;
                // Percentage types keep the percentage style and take only the precision from the
                // intention, including the -1 that the builders treat as not given.
                if (isPercentageCalcType(calculation)) {
                    metricDataFormat = buildPercentageDataFormat();
                    DataFormat dataFormat = calculation.getData_format();
                    // Guaranteed by the branch condition, which requires a non-null data format;
                    // the assert only runs with assertions enabled.
                    assert dataFormat != null;
                    metricDataFormat.setPrecision(dataFormat.getPrecision());
                } else {
                    metricDataFormat = buildMetricDataFormatFromIntention(calculation);
                }
                calculateMetric.setMetricDataFormat(metricDataFormat);
            } else if (optionalMetricDataFormatBean.isPresent() && isConfigDataFormatSupported(calType)) {
                MetricDataFormatBean dataFormatBean = optionalMetricDataFormatBean.get();
                MetricDataFormat metricDataFormat = buildMetricDataFormatFromConfig(dataFormatBean);
                calculateMetric.setMetricDataFormat(metricDataFormat);
            } else if (isPercentageCalcType(calculation)) {
                MetricDataFormat metricDataFormat = buildPercentageDataFormat();
                calculateMetric.setMetricDataFormat(metricDataFormat);
            }
        } else {
            if (isPercentageCalcType(calculation)) {
                MetricDataFormat metricDataFormat = buildPercentageDataFormat();
                calculateMetric.setMetricDataFormat(metricDataFormat);
            }
        }
    }

    /**
     * 判断计算类型是否为百分比类型
     * <p>
     * 该方法用于判断给定的计算类型是否为百分比类型，用于确定是否需要将数据格式设置为百分比。
     *
     * @param calculation 计算信息，包含计算类型等信息。
     * @return <code>true</code> 如果计算类型为百分比类型;
     *         <code>false</code> 如果计算类型不是百分比类型
     */
    public static boolean isPercentageCalcType(Calculation calculation) {
        // True for MOM_RATE, PROPORTION, GROUP_BY_PROPORTION and YOY_RATE; a null calc type gives
        // false.
        return calculation.getCalc_type() == CalcType.MOM_RATE || calculation.getCalc_type() == CalcType.PROPORTION || calculation.getCalc_type() == CalcType.GROUP_BY_PROPORTION || calculation.getCalc_type() == CalcType.YOY_RATE || calculation.getCalc_type() == CalcType.MOM_RATE;
    }

    /**
     * 从意图和配置构建数据格式
     * <p>
     * 该方法用于根据意图和配置构建指标的数据格式，根据不同的格式设置逻辑，返回相应的数据格式对象。
     *
     * @param calculation      计算信息，包含数据格式信息。
     * @param dataFormatBean   指标数据格式 Bean，包含配置的数据格式信息。
     * @return 返回构建好的数据格式对象。
     */
    @NotNull
    public static MetricDataFormat buildMetricDataFormatFromIntentionAndConfig(Calculation calculation, @NotNull MetricDataFormatBean dataFormatBean) {
        MetricDataFormat metricDataFormat = new MetricDataFormat();
        DataFormat dataFormat = calculation.getData_format();
        // Callers must pass a calculation with a data format; with assertions disabled, a null one
        // fails at the next line with a NullPointerException.
        assert dataFormat != null;
        // The intention's unit and precision pick one of four cases. Both unset copies the config.
        // Only precision set keeps every config field but the precision, e.g. precision 3 on a
        // config with a suffix keeps that suffix. A unit set forces DIGIT with a given precision,
        // or AUTO with precision -1, uses the intention's unit, turns the header percent off and
        // keeps the config's suffix and thousands separator.
        if (dataFormat.getNumber_unit() == NumberUnitType.NONE && dataFormat.getPrecision() == -1) {
            return buildMetricDataFormatFromConfig(dataFormatBean);
        } else if (dataFormat.getNumber_unit() == NumberUnitType.NONE && dataFormat.getPrecision() != -1) {
            metricDataFormat.setFormatStyle(dataFormatBean.getFormatStyle());
            metricDataFormat.setPrecision(dataFormat.getPrecision());
            metricDataFormat.setSuffix(dataFormatBean.getSuffix());
            metricDataFormat.setNumberUnit(dataFormatBean.getNumberUnit());
            metricDataFormat.setThousandSeparator(dataFormatBean.isThousandSeparator());
            metricDataFormat.setShowHeaderPercent(dataFormatBean.isShowHeaderPercent());
        } else if (dataFormat.getNumber_unit() != NumberUnitType.NONE && dataFormat.getPrecision() != -1) {
            metricDataFormat.setFormatStyle(FormatStyle.DIGIT);
            metricDataFormat.setSuffix(dataFormatBean.getSuffix());
            metricDataFormat.setPrecision(dataFormat.getPrecision());
            // NumberUnit is resolved from the text of the intention's NumberUnitType.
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

    /**
     * 从意图构建数据格式
     * <p>
     * 该方法用于根据意图构建指标的数据格式，根据不同的格式设置逻辑，返回相应的数据格式对象。
     *
     * @param calculation 计算信息，包含数据格式信息。
     * @return 返回构建好的数据格式对象。
     */
    @NotNull
    public static MetricDataFormat buildMetricDataFormatFromIntention(Calculation calculation) {
        MetricDataFormat metricDataFormat = new MetricDataFormat();
        DataFormat dataFormat = calculation.getData_format();
        assert dataFormat != null;
        // DIGIT style is set only when the intention gives a unit or a precision; otherwise the
        // style stays at the MetricDataFormat default, while precision and unit are still copied,
        // e.g. -1 and the unit resolved from NONE.
        if (dataFormat.getNumber_unit() != NumberUnitType.NONE || dataFormat.getPrecision() != -1) {
            metricDataFormat.setFormatStyle(FormatStyle.DIGIT);
        }
        metricDataFormat.setPrecision(dataFormat.getPrecision());
        metricDataFormat.setNumberUnit(NumberUnit.getNumberUnit(dataFormat.getNumber_unit().toString()));
        return metricDataFormat;
    }

    /**
     * 从配置构建数据格式
     * <p>
     * 该方法用于根据配置构建指标的数据格式，直接从提供的指标数据格式 Bean 中复制信息到新的数据格式对象中。
     *
     * @param metricDataFormatBean 指标数据格式 Bean，包含配置的数据格式信息。
     * @return 返回构建好的数据格式对象。
     */
    @NotNull
    public static MetricDataFormat buildMetricDataFormatFromConfig(MetricDataFormatBean metricDataFormatBean) {
        // A field-by-field copy of the configured format, used when the intention's format is
        // absent, unsupported or empty.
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
     * 判断意图数据格式是否存在且受支持
     * <p>
     * 该方法用于判断计算信息中是否存在数据格式且该数据格式是否受支持。
     *
     * @param calType     计算类型，用于判断是否支持特定的数据格式。
     * @param calculation 计算信息，包含数据格式信息。
     * @return <code>true</code> 如果计算信息中存在数据格式且该数据格式受支持;
     *         <code>false</code> 否则
     */
    public static boolean isIntentionDataFormatPresentAndSupported(CalcType calType, Calculation calculation) {
        // Checks only that a format exists and that calType is not a rank type; its contents are
        // judged later by the builders.
        return calculation.getData_format() != null && isIntentionDataFormatSupported(calType);
    }

    /**
     * 判断配置数据格式是否存在且受支持
     * <p>
     * 该方法用于判断可选的指标数据格式 Bean 中是否存在数据格式且该数据格式是否受支持。
     *
     * @param optionalMetricDataFormatBean 可选的指标数据格式 Bean，可能包含数据格式信息。
     * @param calType                      计算类型，用于判断是否支持特定的数据格式。
     * @return <code>true</code> 如果可选的指标数据格式 Bean 中存在数据格式且该数据格式受支持;
     *         <code>false</code> 否则
     */
    public static boolean isConfigDataFormatPresentAndSupported(Optional<MetricDataFormatBean> optionalMetricDataFormatBean, CalcType calType) {
        // Same test that handleDataFormat spells out inline on the Optional from FieldParseInfo.
        return optionalMetricDataFormatBean.isPresent() && isConfigDataFormatSupported(calType);
    }

    /**
     * 构建百分比数据格式
     * <p>
     * 该方法用于构建一个默认的百分比数据格式，包含百分比格式风格、精度、不显示标题百分号、使用千位分隔号和不使用数字单位等设置。
     *
     * @return 返回构建好的百分比数据格式对象。
     */
    @NotNull
    public static MetricDataFormat buildPercentageDataFormat() {
        MetricDataFormat metricDataFormat = new MetricDataFormat();
        // Fixed defaults; handleDataFormat may overwrite the precision of 2 with the intention's.
        metricDataFormat.setFormatStyle(FormatStyle.PERCENTAGE);
        metricDataFormat.setPrecision(2);
        metricDataFormat.setShowHeaderPercent(false);
        metricDataFormat.setThousandSeparator(true);
        metricDataFormat.setNumberUnit(NumberUnit.NONE);
        return metricDataFormat;
    }

    /**
     * 判断意图数据格式是否受支持
     * <p>
     * 该方法用于判断给定的计算类型是否支持意图数据格式。
     *
     * @param calType 计算类型，用于判断是否支持特定的数据格式。
     * @return true 如果计算类型支持意图数据格式，否则返回 false。
     */
    public static boolean isIntentionDataFormatSupported(CalcType calType) {
        // Every type except the two rank types passes, including a null calc type.
        return calType != CalcType.RANK && calType != CalcType.RANK_ASC;
    }

    /**
     * 判断配置数据格式是否受支持
     * <p>
     * 该方法用于判断给定的计算类型是否支持配置数据格式。
     *
     * @param calType 计算类型，用于判断是否支持特定的数据格式。
     * @return true 如果计算类型支持配置数据格式，否则返回 false。
     */
    public static boolean isConfigDataFormatSupported(CalcType calType) {
        // Stricter than the intention check: besides the rank types, PROPORTION, YOY_RATE and
        // MOM_RATE also skip the configured format, so handleDataFormat falls back to the
        // intention's format or the percentage default; a null type passes.
        return calType != CalcType.RANK && calType != CalcType.RANK_ASC && calType != CalcType.PROPORTION && calType != CalcType.YOY_RATE && calType != CalcType.MOM_RATE;
    }

    @NotNull
    public static SwiftComputeType parseSwiftComputeType(CalcType calcType, Intention intention) {
        List<TimeUnit> timeUnitList = intention.getTime_unit_list();
        // Stays null when there are no time units, so every YOY case then takes its non-year
        // branch.
        TimeUnitType timeUnitType = null;
        if (!timeUnitList.isEmpty()) {
            timeUnitType = timeUnitList.get(timeUnitList.size() - 1).getTime_unit();
        }
        // Switching on a null calcType throws a NullPointerException before any case is tried.
        switch (calcType) {
            case PROPORTION:
                return SwiftComputeType.PROPORTION;
            case GROUP_BY_PROPORTION:
                return SwiftComputeType.GROUP_BY_PROPORTION;
            case YOY_RATE:
                // With a YEAR last time unit the YOY types map to month-based targets: YOY_RATE
                // gives MOM_RATE, YOY_VALUE gives SYNC_MONTH and YOY_GROWTH gives MOM_GROWTH; any
                // other unit gives YOY_RATE_YEAR, SYNC_YEAR and YOY_GROWTH_YEAR.
                if (timeUnitType == TimeUnitType.YEAR) {
                    return SwiftComputeType.MOM_RATE;
                }
                return SwiftComputeType.YOY_RATE_YEAR;
            case YOY_VALUE:
                if (timeUnitType == TimeUnitType.YEAR) {
                    return SwiftComputeType.SYNC_MONTH;
                } else {
                    return SwiftComputeType.SYNC_YEAR;
                }
            case YOY_GROWTH:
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
            default:
                // Any CalcType without a case here fails with a RuntimeException that includes its
                // name.
                throw new RuntimeException("Not support calType :" + calcType);

        }
    }
}
