/*
 * Turns a Calculation intent into the select items an attribution analysis runs, or rejects the
 * intent with an exception. parse sends a plain metric to handleMetric, which checks the column
 * type, the calculation type and the aggregation. It then branches on how many date points the
 * intention holds: none gives one summed item, one gives a current value plus four year-over-year
 * and period-over-period items, and two gives two date-filtered calculated columns and their
 * difference. The nested ExpressionParser builds the formula strings for those columns and appends
 * every field id it references to a list the caller supplies. All state lives in the behaviour
 * list and id lists passed between the static helpers.
 */
package com.solberix.plugin.conversation.mapper.parser.attribution;

import com.solberix.common.api.provider.ProviderFactory;
import com.solberix.plugin.ai.base.mapper.FieldParseInfo;
import com.solberix.plugin.ai.base.mapper.Parser;
import com.solberix.plugin.ai.base.mapper.ParserContext;
import com.solberix.plugin.ai.base.model.bi.Behaviour;
import com.solberix.plugin.ai.base.model.bi.widget.CountMetric;
import com.solberix.plugin.ai.base.model.bi.widget.Metric;
import com.solberix.plugin.ai.base.model.bi.widget.base.AggregateType;
import com.solberix.plugin.ai.base.model.bi.widget.base.SwiftComputeType;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.AddCalculatedColumn;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.CalculateMetric;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.SelectItem;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.SetAlias;
import com.solberix.plugin.ai.base.model.intent.Calculation;
import com.solberix.plugin.ai.base.model.intent.Count;
import com.solberix.plugin.ai.base.model.intent.DateGroupingFormatter;
import com.solberix.plugin.ai.base.model.intent.DatePoint;
import com.solberix.plugin.ai.base.model.intent.DimensionModel;
import com.solberix.plugin.ai.base.model.intent.Expression;
import com.solberix.plugin.conversation.model.intent.MetricBase;
import com.solberix.plugin.ai.base.model.intent.MetricModel;
import com.solberix.plugin.ai.base.model.intent.TimeUnit;
import com.solberix.plugin.ai.base.model.intent.base.CalcType;
import com.solberix.plugin.ai.base.model.intent.base.OperatorType;
import com.solberix.plugin.ai.base.model.intent.base.TimeUnitType;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.exception.AIAttributionExpressionNotSupportException;
import com.solberix.plugin.conversation.exception.AIAttributionNotSupportException;
import com.solberix.plugin.conversation.i18n.utils.I18nTemplateUtil;
import com.solberix.plugin.conversation.mapper.parser.query.utils.FormulaUtils;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds no fields; every helper is static and writes only into lists that are created or passed in
 * for that call, so one instance can serve any number of calls.
 */
@Parser("Calculation")
public class AttributionCalculationParser implements AttributionIntentModelParser<Calculation> {

    /**
     * Returns a new list on each call. A MetricModel fills it through handleMetric and an
     * Expression is rejected. Any other MetricBase, null included, fails both instanceof tests and
     * yields an empty list.
     */
    @Override
    public List<GlobalBehaviour> parse(Calculation calculation, ParserContext context) {
        List<GlobalBehaviour> behaviours = new ArrayList<>();
        MetricBase metricBase = calculation.getMetric();
        if (metricBase instanceof MetricModel) {
            // 简单指标 可以是count类型,也可能是aggregate类型、自定义公式类型
            handleMetric(calculation, context, (MetricModel) metricBase, behaviours);
        } else if (metricBase instanceof Expression) {
            throw new AIAttributionExpressionNotSupportException();
        }
        return behaviours;
    }

    @SuppressWarnings("unused")
    private static void handleExpression(Calculation calculation, ParserContext context, Expression expression, List<Behaviour> behaviours) {
    }

    /**
     * The column-type and calc-type checks run before the date list is read, so an unsupported
     * metric throws AIAttributionNotSupportException even when the date list is null. originMetric
     * and selectItem are used only in the one-date branch; the other branches build their own
     * items.
     */
    private static void handleMetric(Calculation calculation, ParserContext context, MetricModel metricBase, List<GlobalBehaviour> behaviours) {
        String field = metricBase.getTable_field();

        SelectItem selectItem = new SelectItem();
        Metric originMetric = new Metric();
        TableFieldInfo fieldInfo = context.getFieldInfo(metricBase.getDefault_table(), field);
        int type = fieldInfo.getType();

        // notBasicColumnType lets only three type codes through, and any non-null calc_type is
        // refused, so only plain aggregated metrics reach the date handling below.
        if (notBasicColumnType(type) || calculation.getCalc_type() != null) {
            throw new AIAttributionNotSupportException();
        } else {
            String transferName = fieldInfo.getTransferName();
            originMetric.setName(transferName);
            originMetric.setTableName(metricBase.getDefault_table());
            selectItem.setItem(originMetric);
            // 不处理计算列的情况
            if (context.intention().getDate_list() == null) {
                // A null list is a malformed intention and raises IllegalArgumentException, while
                // an empty list means no time filter and takes the branch below.
                throw new IllegalArgumentException("date list is null");
            } else if (context.intention().getDate_list().isEmpty()) {
                    // handleMetricWithoutDate looks the field up again and builds its own item, so
                    // the originMetric prepared above is dropped on this path.
                    handleMetricWithoutDate(calculation, context, metricBase, behaviours);
            } else {
                int datePointsSize = context.intention().getDate_list().size();
                // The number of date points picks the output shape: 1 gives the comparison set and
                // 2 gives the fluctuation between two points. Three points, for example, throw
                // "unexpected date list size 3".
                switch (datePointsSize) {
                    case 1: {
                        handleMetricWithDate(context, metricBase, behaviours, originMetric, selectItem);
                        break;
                    }
                    case 2: {
                        handleFluctuationMetric(calculation, context, metricBase, behaviours);
                        break;
                    }
                    default: {
                        throw new RuntimeException("unexpected date list size " + datePointsSize);
                    }
                }
            }
        }
    }
    /**
     * True for every code except 32, 16 and 48. For type 16 it returns false and handleMetric goes
     * on.
     */
    private static boolean notBasicColumnType(int type) {
        return type != 32 && type != 16 && type != 48;
    }
    /**
     * Appends five items in a fixed order: the caller's item as the current value, then
     * year-over-year value, year-over-year rate, period-over-period value and period-over-period
     * rate. Each carries its own CalculateMetric and a UUID-suffixed localized alias. Only SUM is
     * accepted, and the single date point's time unit decides which compute type the
     * year-over-year rate uses.
     */
    private static void handleMetricWithDate(ParserContext context, MetricModel metricBase, List<GlobalBehaviour> behaviours, Metric originMetric, SelectItem selectItem) {
        String aggFunc = metricBase.getAgg_func();
        AggregateType aggregateType = parseAggregateType(aggFunc);
        // The aggregation is checked before any item is built, so a rejected metric leaves the
        // behaviour list untouched.
        if (aggregateType != AggregateType.SUM) {
            throw new AIAttributionNotSupportException();
        }
        List<DatePoint> dateList = context.intention().getDate_list();
        // 上方约束条件保证dateList只有一个
        assert dateList != null && dateList.size() == 1;
        DatePoint datePoint = dateList.get(0);
        TimeUnitType timeUnitType = datePoint.getTimeUnitType();
        // 当前值、同比值、同比率、环比值、环比率
        Metric yoyValueMetric = originMetric.clone();
        Metric yoyRateMetric = originMetric.clone();
        Metric momValueMetric = originMetric.clone();
        Metric momRateMetric = originMetric.clone();
        // 定义计算指标的计算方式
        CalculateMetric calculateMetric = new CalculateMetric();
        calculateMetric.setAggregateType(aggregateType);
        // Because only SUM passes the check above, this resolves the localized sum label. Any
        // function other than SUM or AVG would throw inside getAggregateName.
        String aggregateName = getAggregateName(metricBase.getAgg_func(), context.getLocale());
        // The template receives the metric name and the aggregate label. concatUUID then appends
        // "-" and a random UUID, so two items with the same rendered text still get distinct
        // aliases.
        String alias = concatUUID(renderLocaleText("Fine-Plugin-ChatBI_Calculate_Current", context.getLocale(), originMetric.getName(), aggregateName));
        SetAlias calculateMetricAlias = new SetAlias();
        calculateMetricAlias.setAlias(alias);

        CalculateMetric calculateYoyValueMetric = new CalculateMetric();
        calculateYoyValueMetric.setAggregateType(aggregateType);
        SwiftComputeType yoyValue = SwiftComputeType.SYNC_YEAR;
        calculateYoyValueMetric.setSwiftCompute(yoyValue);
        SetAlias calculateYoyValueMetricAlias = new SetAlias();
        calculateYoyValueMetricAlias.setAlias(concatUUID(renderLocaleText("Fine-Plugin-ChatBI_Calculate_Yoy_Value", context.getLocale(), originMetric.getName(), aggregateName)));

        CalculateMetric calculateYoyRateMetric = new CalculateMetric();
        calculateYoyRateMetric.setAggregateType(aggregateType);

        // A YEAR date point uses MOM_RATE and any other unit uses YOY_RATE_YEAR, the same rule as
        // the YOY_RATE case in parseSwiftCompute.
        SwiftComputeType yoyRate = timeUnitType == TimeUnitType.YEAR ? SwiftComputeType.MOM_RATE : SwiftComputeType.YOY_RATE_YEAR;
        calculateYoyRateMetric.setSwiftCompute(yoyRate);
        SetAlias calculateYoyRateMetricAlias = new SetAlias();
        calculateYoyRateMetricAlias.setAlias(concatUUID(renderLocaleText("Fine-Plugin-ChatBI_Calculate_Yoy_Rate", context.getLocale(), originMetric.getName(), aggregateName)));

        CalculateMetric calculateMomValueMetric = new CalculateMetric();
        // CIRCLE is the compute type that parseSwiftCompute also gives to MOM_VALUE.
        calculateMomValueMetric.setSwiftCompute(SwiftComputeType.CIRCLE);
        calculateMomValueMetric.setAggregateType(aggregateType);
        SetAlias calculateMomValueMetricAlias = new SetAlias();
        calculateMomValueMetricAlias.setAlias(concatUUID(renderLocaleText("Fine-Plugin-ChatBI_Calculate_Mom_Value", context.getLocale(), originMetric.getName(), aggregateName)));

        CalculateMetric calculateMomRateMetric = new CalculateMetric();
        calculateMomRateMetric.setAggregateType(aggregateType);
        calculateMomRateMetric.setSwiftCompute(SwiftComputeType.MOM_RATE);
        SetAlias calculateMomRateMetricAlias = new SetAlias();
        calculateMomRateMetricAlias.setAlias(concatUUID(renderLocaleText("Fine-Plugin-ChatBI_Calculate_Mom_Rate", context.getLocale(), originMetric.getName(), aggregateName)));

        SelectItem selectItem1 = new SelectItem();
        selectItem1.setItem(yoyValueMetric);

        SelectItem selectItem2 = new SelectItem();
        selectItem2.setItem(yoyRateMetric);

        SelectItem selectItem3 = new SelectItem();
        selectItem3.setItem(momValueMetric);

        SelectItem selectItem4 = new SelectItem();
        selectItem4.setItem(momRateMetric);

        // The current-value item gets a CalculateMetric with only the aggregate type set and no
        // swift compute.
        selectItem.addAnalysisBehaviour(calculateMetric);
        selectItem.addAnalysisBehaviour(calculateMetricAlias);

        selectItem1.addAnalysisBehaviour(calculateYoyValueMetric);
        selectItem1.addAnalysisBehaviour(calculateYoyValueMetricAlias);
        selectItem2.addAnalysisBehaviour(calculateYoyRateMetric);
        selectItem2.addAnalysisBehaviour(calculateYoyRateMetricAlias);
        selectItem3.addAnalysisBehaviour(calculateMomValueMetric);
        selectItem3.addAnalysisBehaviour(calculateMomValueMetricAlias);
        selectItem4.addAnalysisBehaviour(calculateMomRateMetric);
        selectItem4.addAnalysisBehaviour(calculateMomRateMetricAlias);

        // Items enter the list in this order: current, yoy value, yoy rate, mom value, mom rate.
        behaviours.add(selectItem);
        behaviours.add(selectItem1);
        behaviours.add(selectItem2);
        behaviours.add(selectItem3);
        behaviours.add(selectItem4);
    }

    /**
     * For example, "Sales" becomes "Sales-" followed by a 36-character random UUID. A null name
     * becomes "null-..." through string concatenation.
     */
    private static String concatUUID(String name) {
        return name + "-" + UUID.randomUUID();
    }

    @NotNull
    private static String getAlias(String calculateAlias, Metric originMetric, String aggregateType) {
        return calculateAlias + originMetric.getName() + aggregateType;
    }

    /**
     * Returns the label text from the international provider for the given locale. No template
     * parameters are passed.
     */
    private static String getAggregateName(String aggFunction, Locale locale) {
        // Only SUM and AVG have display names; any other function throws. A null name counts as
        // SUM, as in parseAggregateType.
        switch (aggFunction == null ? "SUM" : aggFunction) {
            case "SUM":
                return renderLocaleText("Fine-Plugin-ChatBI_Aggregate_Sum", locale);
            case "AVG":
                return renderLocaleText("Fine-Plugin-ChatBI_Aggregate_Avg", locale);
            default:
                throw new RuntimeException("attribution not support aggFunction: " + aggFunction);
        }
    }

    /**
     * Fetches the localized template for key in the given locale and fills it through
     * I18nTemplateUtil.render. When called without params it passes an empty array.
     */
    private static String renderLocaleText(String key, Locale locale, String... params) {
        return I18nTemplateUtil.render(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, key), params);
    }

    /**
     * For exactly two date points, builds three calculated columns: the metric filtered to the
     * first point, the metric filtered to the second point, and their difference. Each column gets
     * a SelectItem that sums it under its own name. The date dimension comes from the first
     * date-range entry, otherwise from the first time-unit entry, and if neither exists the method
     * throws. Only SUM metrics are accepted.
     */
    private static void handleFluctuationMetric(Calculation calculation, ParserContext context, MetricModel metricBase, List<GlobalBehaviour> behaviours) {
        if (parseAggregateType(metricBase.getAgg_func()) != AggregateType.SUM) {
            throw new AIAttributionNotSupportException();
        }
        // 单指标固定两个时间点的波动值
        List<DatePoint> dateList = context.intention().getDate_list();
        // Indexes 0 and 1 are safe because handleMetric reaches this method only when the list
        // size is 2.
        DatePoint firstDatePoint = dateList.get(0);
        DatePoint secondDatePoint = dateList.get(1);
        Locale locale = context.getLocale();

        DimensionModel dateDimensionModel = null;
        // date_range_list wins over time_unit_list. Both lists are dereferenced with isEmpty, so
        // neither may be null.
        if (!context.intention().getDate_range_list().isEmpty()) {
            dateDimensionModel = context.intention().getDate_range_list().get(0).getDimension();
        } else if (!context.intention().getTime_unit_list().isEmpty()) {
            dateDimensionModel = context.intention().getTime_unit_list().get(0).getDimension();
        }
        if (dateDimensionModel == null) {
            throw new RuntimeException("dateDimension not exist");
        }


        MetricBase originMetricModel = calculation.getMetric();
        if (originMetricModel instanceof MetricModel) {
            MetricModel metricModel = (MetricModel) originMetricModel;

            // isAggregate from the field's symbols decides whether parseMetric uses the field id
            // directly or wraps it in SUM_AGG.
            FieldParseInfo fieldParseInfo = context.getFieldParseInfo(metricModel.getDefault_table(), metricModel.getTable_field());
            String transferName = fieldParseInfo.getTableFieldInfo().getTransferName();
            List<String> usedFirstFields = new ArrayList<>();
            // Yields, for a month point and a non-aggregate field, NVL(DEF_ADD(SUM_AGG(${m}), [],
            // [YEAR(${d}) = y, MONTH(${d}) = m]), 0). Each point has its own id list, so each
            // column's field ids cover only what its formula uses.
            String firstDateExpression = ExpressionParser.buildNotNullFormula(ExpressionParser.parseDatePointFilter(metricModel, firstDatePoint, dateDimensionModel, usedFirstFields, context, fieldParseInfo.getFieldSymbols().isAggregate()));

            List<String> usedSecondFields = new ArrayList<>();
            String secondDateExpression = ExpressionParser.buildNotNullFormula(ExpressionParser.parseDatePointFilter(metricModel, secondDatePoint, dateDimensionModel, usedSecondFields, context, fieldParseInfo.getFieldSymbols().isAggregate()));

            AddCalculatedColumn addFirstCalculatedColumn = new AddCalculatedColumn();
            // The column name is the metric's transfer name formatted with the point's date and
            // time unit, plus a UUID suffix so the two columns cannot collide.
            String firstCalculatedColumnName = concatUUID(DateGroupingFormatter.formatValueInDate(transferName, firstDatePoint.toLocalDateTime(locale), firstDatePoint.getTimeUnitType(), locale));
            addFirstCalculatedColumn.setName(firstCalculatedColumnName);
            addFirstCalculatedColumn.setFormula(firstDateExpression);
            addFirstCalculatedColumn.setFieldIds(usedFirstFields);

            AddCalculatedColumn addSecondCalculatedColumn = new AddCalculatedColumn();
            String secondCalculatedColumnName = concatUUID(DateGroupingFormatter.formatValueInDate(transferName, secondDatePoint.toLocalDateTime(locale), secondDatePoint.getTimeUnitType(), locale));
            addSecondCalculatedColumn.setName(secondCalculatedColumnName);
            addSecondCalculatedColumn.setFormula(secondDateExpression);
            addSecondCalculatedColumn.setFieldIds(usedSecondFields);

            // The point that compares greater is the minuend: if first.compares(second) > 0 the
            // formula is first - second, otherwise (equality included) second - first. The
            // difference embeds both full NVL formulas rather than referring to the two columns by
            // name.
            String fluctuationExpression =
                    firstDatePoint.compares(secondDatePoint) > 0
                            ? String.format("%s - %s", firstDateExpression, secondDateExpression)
                            : String.format("%s - %s", secondDateExpression, firstDateExpression);
            AddCalculatedColumn fluctuationCalculatedColumn = new AddCalculatedColumn();
            String fluctuationName = concatUUID(renderLocaleText("Fine-Plugin-ChatBI_Volatility_Value", locale));

            fluctuationCalculatedColumn.setName(fluctuationName);
            fluctuationCalculatedColumn.setFormula(fluctuationExpression);

            // Ordered union of both id lists without repeats. For example, [m, d] and [m, d] give
            // [m, d].
            List<String> fieldIds = Stream.concat(usedFirstFields.stream(), usedSecondFields.stream()).distinct().collect(Collectors.toList());
            fluctuationCalculatedColumn.setFieldIds(fieldIds);

            SelectItem selectItem1 = new SelectItem();
            SelectItem selectItem2 = new SelectItem();
            SelectItem selectItem3 = new SelectItem();

            Metric firstMetric = new Metric();
            firstMetric.setName(addFirstCalculatedColumn.getName());
            // The three metrics take the table from metricBase, the same model that handleMetric
            // passed in.
            firstMetric.setTableName(metricBase.getDefault_table());

            Metric secondMetric = new Metric();
            secondMetric.setTableName(metricBase.getDefault_table());
            secondMetric.setName(addSecondCalculatedColumn.getName());

            Metric fluctuationMetric = new Metric();
            fluctuationMetric.setName(fluctuationName);
            fluctuationMetric.setTableName(metricBase.getDefault_table());
            selectItem1.setItem(firstMetric);
            selectItem2.setItem(secondMetric);
            selectItem3.setItem(fluctuationMetric);

            CalculateMetric calculateFirstMetric = new CalculateMetric();
            // The swift compute is set to null explicitly, so each column is only summed and no
            // period comparison is applied on top.
            calculateFirstMetric.setSwiftCompute(null);
            calculateFirstMetric.setAggregateType(AggregateType.SUM);
            SetAlias calculateFirstMetricAlias = new SetAlias();
            calculateFirstMetricAlias.setAlias(firstMetric.getName());

            CalculateMetric calculateSecondMetric = new CalculateMetric();
            calculateSecondMetric.setSwiftCompute(null);
            calculateSecondMetric.setAggregateType(AggregateType.SUM);
            SetAlias calculateSecondMetricAlias = new SetAlias();
            calculateSecondMetricAlias.setAlias(secondMetric.getName());

            CalculateMetric calculateFluctuationMetric = new CalculateMetric();
            calculateFluctuationMetric.setSwiftCompute(null);
            calculateFluctuationMetric.setAggregateType(AggregateType.SUM);
            SetAlias calculateFluctuationMetricAlias = new SetAlias();
            calculateFluctuationMetricAlias.setAlias(fluctuationMetric.getName());

            // The calculated column is attached as a preprocessing behaviour of its own item. The
            // analysis behaviours below then aggregate that column, whose metric name and alias
            // both equal the column name.
            selectItem1.addPreprocessingBehaviour(addFirstCalculatedColumn);
            selectItem2.addPreprocessingBehaviour(addSecondCalculatedColumn);
            selectItem3.addPreprocessingBehaviour(fluctuationCalculatedColumn);

            selectItem1.addAnalysisBehaviour(calculateFirstMetric);
            selectItem1.addAnalysisBehaviour(calculateFirstMetricAlias);

            selectItem2.addAnalysisBehaviour(calculateSecondMetric);
            selectItem2.addAnalysisBehaviour(calculateSecondMetricAlias);

            selectItem3.addAnalysisBehaviour(calculateFluctuationMetric);
            selectItem3.addAnalysisBehaviour(calculateFluctuationMetricAlias);
            // Items are appended in the order first point, second point, fluctuation.
            List<GlobalBehaviour> fluctuationBehaviours = Arrays.asList(
                    selectItem1, selectItem2, selectItem3
            );
            behaviours.addAll(fluctuationBehaviours);
        }
    }

    /**
     * Produces one item that sums the field, aliased by the calculation's display mention plus a
     * UUID. Non-SUM aggregations are rejected before anything is added to the list.
     */
    private static void handleMetricWithoutDate(Calculation calculation, ParserContext context, MetricModel metricBase, List<GlobalBehaviour> behaviours) {
        String field = metricBase.getTable_field();
        SelectItem selectItem = new SelectItem();
        Metric metric = new Metric();
        String transferName = context.getFieldInfo(metricBase.getDefault_table(), field).getTransferName();
        metric.setName(transferName);
        metric.setTableName(metricBase.getDefault_table());
        selectItem.setItem(metric);
        CalculateMetric calculateMetric = new CalculateMetric();
        CalcType calcType = calculation.getCalc_type();
        // handleMetric already throws for a non-null calc type, so on that path this check does
        // not fire.
        if (calcType != null) {
            throw new RuntimeException("attribution not support SwiftCompute Metric");
        }
        String aggFunc = metricBase.getAgg_func();
        AggregateType aggregateType = parseAggregateType(aggFunc);
        if (aggregateType != AggregateType.SUM) {
            throw new AIAttributionNotSupportException();
        }
        calculateMetric.setAggregateType(aggregateType);
        selectItem.addAnalysisBehaviour(calculateMetric);

        SetAlias setAlias = new SetAlias();
        // Unlike the dated branch, the alias comes from the user's display mention and not from a
        // localized template.
        setAlias.setAlias(concatUUID(calculation.getDisplay_mention()));
        selectItem.addAnalysisBehaviour(setAlias);
        behaviours.add(selectItem);
    }

    @NotNull
    private static Metric handleCount(Calculation calculation, ParserContext context, Count count, List<GlobalBehaviour> behaviours) {
        SelectItem selectItem = new SelectItem();
        CountMetric countMetric = new CountMetric();
        countMetric.setTableName(count.getDefault_table());
        DimensionModel dimensionModel = count.getDimension();
        if (dimensionModel != null) {
            countMetric.setDimension(
                    context.getFieldInfo(dimensionModel.getDefault_table(), dimensionModel.getTable_field()).getTransferName());
        }
        selectItem.setItem(countMetric);
        CalculateMetric calculateMetric = new CalculateMetric();
        CalcType calcType = calculation.getCalc_type();
        if (calcType != null) {
            SwiftComputeType swiftComputeType = parseSwiftCompute(calcType, context, calculation);
            calculateMetric.setSwiftCompute(swiftComputeType);
        }
        String aggFunc = count.getAgg_func();
        AggregateType aggregateType = parseAggregateType(aggFunc);
        calculateMetric.setAggregateType(aggregateType);
        SetAlias setAlias = new SetAlias();
        setAlias.setAlias(calculation.getDisplay_mention());
        selectItem.addAnalysisBehaviour(setAlias);
        behaviours.add(selectItem);

        selectItem.addAnalysisBehaviour(calculateMetric);
        return countMetric;
    }

    @NotNull
    private static Metric handleCalculatedColumn(Calculation calculation, ParserContext context, String displayName, List<GlobalBehaviour> behaviours, String exp, List<String> usedIdList, String tableName) {
        AddCalculatedColumn addCalculatedColumn = new AddCalculatedColumn();
        addCalculatedColumn.setName(displayName);
        addCalculatedColumn.setFormula(exp);
        addCalculatedColumn.setFieldIds(usedIdList);
        SelectItem selectItem = new SelectItem();
        Metric metric = new Metric();
        metric.setName(displayName);
        metric.setTableName(tableName);
        selectItem.setItem(metric);

        CalculateMetric calculateMetric = new CalculateMetric();
        CalcType calcType = calculation.getCalc_type();
        if (calcType != null) {
            SwiftComputeType swiftComputeType = parseSwiftCompute(calcType, context, calculation);
            calculateMetric.setSwiftCompute(swiftComputeType);
        }
        // The aggregation comes from the calculation's own metric, not from anything in exp.
        String aggFunc = calculation.getMetric().getAgg_func();
        AggregateType aggregateType = parseAggregateType(aggFunc);
        calculateMetric.setAggregateType(aggregateType);
        SetAlias setAlias = new SetAlias();
        setAlias.setAlias(calculation.getDisplay_mention());
        selectItem.addAnalysisBehaviour(setAlias);
        selectItem.addAnalysisBehaviour(calculateMetric);
        selectItem.addPreprocessingBehaviour(addCalculatedColumn);
        behaviours.add(selectItem);
        return metric;
    }

    /**
     * Treats the last time unit as the daily one and the one before it, if any, as the grouping
     * unit. It builds a formula of the summed metric divided by the distinct days in each group.
     * When the metric's table differs from the date field's table, the column goes on
     * "public_fields". The display name joins the daily unit's mention and the metric's mention.
     */
    private static Metric handleAUM(Calculation calculation, ParserContext context, MetricModel metricModel, List<GlobalBehaviour> behaviours) {
        String defaultTable = metricModel.getDefault_table();
        // 获得时间维度对象
        List<TimeUnit> timeUnitList = context.intention().getTime_unit_list();
        TimeUnit countTimeUnit = null;
        // For example, time units [MONTH, DAY] give countTimeUnit MONTH and daily DAY, while a
        // lone [DAY] leaves countTimeUnit null, so the formulas get no date grouping.
        if (timeUnitList.size() >= 2) {
            countTimeUnit = timeUnitList.get(timeUnitList.size() - 2);
        }
        // With an empty time unit list this calls get(-1), which throws IndexOutOfBoundsException.
        TimeUnit dailyTimeUnit = timeUnitList.get(timeUnitList.size() - 1);
        DimensionModel dimensionModel = dailyTimeUnit.getDimension();
        // The date dimension is rebuilt from the daily unit's table field, which is passed twice,
        // and its table, with the other constructor arguments fixed.
        DimensionModel dateDimensionModel = new DimensionModel(dimensionModel.getTable_field(), dimensionModel.getTable_field(), dimensionModel.getDefault_table(), false, Collections.emptyList(), Collections.emptyMap(), Integer.MAX_VALUE);
        List<String> usedFieldIds = new ArrayList<>();
        List<DimensionModel> dimensionList = context.intention().getDimension_list();
        String AUMExpression = ExpressionParser.parseAUM(metricModel, countTimeUnit, dateDimensionModel, usedFieldIds, context, dimensionList);
        boolean sameTable = defaultTable.equals(dateDimensionModel.getDefault_table());
        String tableName = sameTable ? defaultTable : "public_fields";
        String displayName = dailyTimeUnit.getDisplay_mention() + metricModel.getDisplay_mention();
        return handleCalculatedColumn(calculation, context, displayName, behaviours, AUMExpression, usedFieldIds, tableName);
    }

    @SuppressWarnings("unused")
    private static boolean isAUM(Calculation calculation, ParserContext context) {
        String aggFunc = calculation.getMetric().getAgg_func();
        List<TimeUnit> timeUnitList = context.intention().getTime_unit_list();
        if (!timeUnitList.isEmpty()) {
            TimeUnit timeUnit = timeUnitList.get(timeUnitList.size() - 1);
            return timeUnit.getTime_unit() == TimeUnitType.DAY && StringUtils.equals(aggFunc, "AVG");
        } else {
            return false;
        }
    }

    @SuppressWarnings("unused")
    private static String getMetricBaseName(MetricBase metricBase) {
        if (metricBase instanceof Expression) {
            return getMetricBaseName(((Expression) metricBase).getLeft());
        } else if (metricBase instanceof MetricModel) {
            return ((MetricModel) metricBase).getDefault_table();
        } else {
            throw new RuntimeException("unexpected metric base type:" + metricBase.getClass().getName());
        }
    }

    @SuppressWarnings("unused")
    private static boolean isPublicField(Expression expression) {
        MetricBase left = expression.getLeft();
        MetricBase right = expression.getRight();
        return isPublicField(left, right);
    }

    @SuppressWarnings("unused")
    private static boolean isPublicField(MetricBase left, MetricBase right) {
        if (left instanceof MetricModel && right instanceof MetricModel) {
            MetricModel leftModel = (MetricModel) left;
            MetricModel rightModel = (MetricModel) right;
            return !leftModel.getDefault_table().equals(rightModel.getDefault_table());
        } else if (left instanceof Expression && isPublicField((Expression) left)) {
            return true;
        } else if (right instanceof Expression) {
            return isPublicField((Expression) right);
        } else {
            return false;
        }
    }

    /**
     * Uses the last time unit's type to decide year-over-year mappings: for YEAR, the rate and
     * growth become their MOM forms. An empty list leaves the type null, which keeps the YEAR
     * variants. Unlisted calc types throw.
     */
    private static SwiftComputeType parseSwiftCompute(CalcType calcType, ParserContext context, Calculation calculation) {
        List<TimeUnit> timeUnitList = context.intention().getTime_unit_list();
        TimeUnitType timeUnitType = null;
        if (!timeUnitList.isEmpty()) {
            timeUnitType = timeUnitList.get(timeUnitList.size()-1).getTime_unit();
        }
        switch (calcType) {
            case PROPORTION:
                return SwiftComputeType.PROPORTION;
            case GROUP_BY_PROPORTION:
                return SwiftComputeType.GROUP_BY_PROPORTION;
            case YOY_RATE:
                if (timeUnitType == TimeUnitType.YEAR) {
                    return SwiftComputeType.MOM_RATE;
                }
                return SwiftComputeType.YOY_RATE_YEAR;
            case YOY_VALUE:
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
                return SwiftComputeType.DESC_RANK;
            case RANK_ASC:
                return SwiftComputeType.ASC_RANK;
            default:
                throw new RuntimeException("Not support calType :" + calcType);
        }

    }

    /**
     * Delegates to AggregateType so every method in this class reads agg_func the same way.
     */
    private static AggregateType parseAggregateType(String aggregateFunction) {
        return AggregateType.parseAggregateType(aggregateFunction);
    }

    /**
     * Builds the formula strings used by calculated columns. Every helper that references a field
     * appends its id to usedFieldIds, so the same id can appear more than once, for example when
     * the date dimension is parsed again for each condition group.
     */
    private static class ExpressionParser {

        /**
         * 解析表达式 普通表达式
         */
        @SuppressWarnings("SameParameterValue")
        public static String parseExpression(Expression expression, ParserContext context, List<String> usedFieldIds, boolean isAggregate) {
            MetricBase left = expression.getLeft();
            String leftExpression = parseMetricBase(left, context, usedFieldIds, false);
            String rightExpression = parseMetricBase(expression.getRight(), context, usedFieldIds, false);
            if (expression.getOperator_type() != null) {
                return String.format("(%s %s %s)", leftExpression, parseOperatorType(expression.getOperator_type()), rightExpression);
            } else {
                return leftExpression;
            }
        }

        /**
         * 特殊格式转换 只适用于带时间维度的单指标
         */
        public static String parseDatePointFilter(MetricModel metricModel, DatePoint datePoint, DimensionModel dateDimension, List<String> usedFieldIds, ParserContext context, boolean isAggregate) {
            // The empty first list and the condition list from parseDateDimension fill DEF_ADD's
            // two bracketed arguments. A null date point yields "[]" as the conditions.
            return String.format("DEF_ADD(%s, [], [%s])", parseMetric(metricModel, context, usedFieldIds, isAggregate), parseDateDimension(datePoint, dateDimension, usedFieldIds, context));
        }

        @NotNull
        public static String buildNotNullFormula(String firstDateFilterExpression) {
            // NVL replaces a null result with 0, so a period with no rows yields 0 instead of null
            // in the fluctuation difference.
            return String.format("NVL(%s, 0)", firstDateFilterExpression);
        }

        /**
         * 转换AUM算法中平均汇总算子
         *
         * @param metricModel 单个指标
         * @param countTimeUnit   已选择的最细的时间维度
         * @param dimensionList  已选择的维度集合
         * @return 计算列公式
         */
        public static String parseAUM(MetricModel metricModel, @Nullable TimeUnit countTimeUnit, DimensionModel dateDimension, List<String> usedFieldIds, ParserContext context, List<DimensionModel> dimensionList) {
            // 生成分组内的汇总值
            String metricSUM = parseMetricSUM(metricModel, countTimeUnit, dateDimension, context, usedFieldIds, dimensionList);
            // 生成分组内的天数
            String countDistinctDays = parseCountDistinctDays(countTimeUnit, dateDimension, context, usedFieldIds);
            // For a month grouping it yields "DEF(SUM_AGG(${m}), [YEAR(${d}), MONTH(${d})]) /
            // DEF(COUNTD_AGG(${d}), [YEAR(${d}), MONTH(${d})])".
            return String.format("%s / %s", metricSUM, countDistinctDays);
        }

        public static String parseBasicOperation(String tableName, String firstMetricName, String op, String secondMetricName) {
            // For example, ("t", "a", "+", "b") gives "${t_a} + ${t_b}". Both references use the
            // same table prefix.
            return String.format("${%s_%s} %s ${%s_%s}", tableName, firstMetricName, op, tableName, secondMetricName);
        }

        /**
         * 生成转换分组内天数算子
         * @param countTimeUnit 已选择指标的最细时间维度
         * @return 分组内天数数字串
         */
        private static String parseCountDistinctDays(@Nullable TimeUnit countTimeUnit, DimensionModel dateDimension, ParserContext context, List<String> usedFieldIds) {
            // Without a grouping unit the distinct-day count covers the whole scope "[]".
            // Otherwise it is grouped by the same date expressions as parseMetricSUM.
            if (countTimeUnit == null) {
                return String.format("DEF(COUNTD_AGG(%s), [])", parseDimension(dateDimension, context, usedFieldIds));
            } else {
                return String.format("DEF(COUNTD_AGG(%s), [%s])", parseDimension(dateDimension, context, usedFieldIds), parseDateDimension(countTimeUnit, dateDimension, usedFieldIds, context));
            }
        }

        /**
         * 生成分组内指标汇总值的DEF公式
         *
         * @param metricModel  指标model
         */
        private static String parseMetricSUM(MetricModel metricModel, @Nullable TimeUnit countTimeUnit, DimensionModel dateDimension, ParserContext context, List<String> usedFieldIds, List<DimensionModel> dimensionList) {
            FieldParseInfo fieldParseInfo = context.getFieldParseInfo(metricModel.getDefault_table(), metricModel.getTable_field());
            boolean isAggregate = fieldParseInfo.getFieldSymbols().isAggregate();
            // Four cases by whether a grouping unit and dimensions exist: neither gives "[]", only
            // the unit gives the date groups, both give the date groups then the dimensions, and
            // only dimensions give the dimensions.
            if (countTimeUnit == null && dimensionList.isEmpty()) {
                return String.format("DEF(%s, [])", parseMetric(metricModel, context, usedFieldIds, isAggregate));
            } else if (countTimeUnit != null && dimensionList.isEmpty()) {
                return String.format("DEF(%s, [%s])", parseMetric(metricModel, context, usedFieldIds, isAggregate), parseDateDimension(countTimeUnit, dateDimension, usedFieldIds, context));
            } else if (countTimeUnit != null) {
                return String.format("DEF(%s, [%s, %s])", parseMetric(metricModel, context, usedFieldIds, isAggregate), parseDateDimension(countTimeUnit, dateDimension, usedFieldIds, context), parseDimension(usedFieldIds, context, dimensionList));
            } else {
                return String.format("DEF(%s, [%s])", parseMetric(metricModel, context, usedFieldIds, isAggregate), parseDimension(usedFieldIds, context, dimensionList));
            }
        }

        /**
         * 转换所有已选维度
         *
         * @param dimensionList 已选择的维度字段id列表
         * @return 处理后的维度字段id列表
         */
        private static String parseDimension(List<String> usedFieldIds, ParserContext context, List<DimensionModel> dimensionList) {
            // Joins each dimension's ${id} with ", " and no trailing separator. An empty list
            // returns "".
            StringBuilder dimensionIds = new StringBuilder();
            for (int i = 0; i < dimensionList.size(); i++) {
                if (i != dimensionList.size() - 1) {
                    dimensionIds.append(parseDimension(dimensionList.get(i), context, usedFieldIds)).append(", ");
                } else {
                    dimensionIds.append(parseDimension(dimensionList.get(i), context, usedFieldIds));
                }
            }
            return dimensionIds.toString();
        }

        @SuppressWarnings("SameParameterValue")
        private static String parseDateDimension(DatePoint datePoint, DimensionModel dateDimension, List<String> usedFieldIds, ParserContext context) {
            // A null point gives no conditions, so the caller's brackets come out empty.
            if (datePoint == null) {
                return "";
            }
            String dimensionId = parseDimension(dateDimension, context, usedFieldIds);
            // -1 表示该时间单位未指定
            if (datePoint.getYear() == -1) {
                throw new RuntimeException("unexpected date point : " + datePoint);
            } else if (datePoint.getMonth() != -1 && datePoint.getDay() != -1) {
                return String.format("YEAR(%s) = %s, MONTH(%s) = %s, DAY(%s) = %s", dimensionId, datePoint.getYear(), dimensionId, datePoint.getMonth(), dimensionId, datePoint.getDay());

            } else if (datePoint.getMonth() != -1 && datePoint.getDay() == -1) {
                return String.format("YEAR(%s) = %s, MONTH(%s) = %s", dimensionId, datePoint.getYear(), dimensionId, datePoint.getMonth());

            } else if (datePoint.getQuarter() != -1) {
                return String.format("YEAR(%s) = %s, QUARTER(%s) = %s", dimensionId, datePoint.getYear(), dimensionId, datePoint.getQuarter());

            } else if (datePoint.getWeek() != -1) {
                return String.format("YEAR(%s) = %s, WEEK(%s) = %s", dimensionId, datePoint.getYear(), dimensionId, datePoint.getWeek());

            } else if (datePoint.getYear() != -1 && datePoint.getWeek() == -1 && datePoint.getQuarter() == -1 && datePoint.getMonth() == -1 && datePoint.getDay() == -1) {
                return String.format("YEAR(%s) = %s", dimensionId, datePoint.getYear());
            }
            throw new RuntimeException("unexpected date point : " + datePoint);
        }

        /**
         * 转换时间维度
         */
        private static String parseDateDimension(TimeUnit countTimeUnit, DimensionModel dateDimension, List<String> usedFieldIds, ParserContext context) {
            // Maps the grouping unit to the date expressions to group by. YEAR, WEEK, MONTH and
            // QUARTER are handled, and any other unit such as DAY throws. A null unit gives "".
            if (countTimeUnit == null) {
                return "";
            }
            String dimensionId = parseDimension(dateDimension, context, usedFieldIds);
            switch (countTimeUnit.getTime_unit()) {
                case YEAR:
                    return String.format("YEAR(%s)", dimensionId);
                case WEEK:
                    return String.format("YEAR(%s), WEEK(%s)", dimensionId, dimensionId);
                case MONTH:
                    return String.format("YEAR(%s), MONTH(%s)", dimensionId, dimensionId);
                case QUARTER:
                    return String.format("YEAR(%s), QUARTER(%s)", dimensionId, dimensionId);
                default:
                    throw new RuntimeException("unexpected count time unit :" + countTimeUnit);
            }
        }

        /**
         * 转换计算符
         */
        private static String parseOperatorType(OperatorType operator) {
            // Each operator is padded with spaces, which the "(%s %s %s)" format in
            // parseExpression then surrounds with more spaces.
            switch (operator) {
                case ADD:
                    return " + ";
                case SUB:
                    return " - ";
                case DIV:
                    return " / ";
                case MUL:
                    return " * ";
                default:
                    throw new RuntimeException("Not support operator: " + operator);
            }
        }

        /**
         * 转换单个指标
         */
        @SuppressWarnings("SameParameterValue")
        private static String parseMetricBase(MetricBase metricBase, ParserContext context, List<String> usedFieldIds, boolean isAggregate) {
            // Dispatches on the runtime type; any subtype other than MetricModel or Expression
            // throws with its class name.
            if (metricBase instanceof MetricModel) {
                return parseMetric((MetricModel) metricBase, context, usedFieldIds, isAggregate);
            } else if (metricBase instanceof Expression) {
                return parseExpression((Expression) metricBase, context, usedFieldIds, isAggregate);
            } else {
                throw new RuntimeException("Not support metric base :" + metricBase.getClass().getName());
            }
        }

        /**
         * 转换MetricModel格式
         *
         * @param metricModel  指标
         */
        @SuppressWarnings("SameParameterValue")
        private static String parseMetric(MetricModel metricModel, ParserContext context, List<String> usedFieldIds, boolean isAggregate) {
            // Resolves table and field to a formula id through FormulaUtils and records it before
            // formatting. An already aggregated field is used directly as ${id}, otherwise it is
            // wrapped as SUM_AGG(${id}).
            String field = metricModel.getTable_field();
            String fieldId = FormulaUtils.getFieldId(metricModel.getDefault_table(), field, context);
            usedFieldIds.add(fieldId);
            if (isAggregate) {
                return String.format("${%s}", fieldId);
            }
            return String.format("SUM_AGG(${%s})", fieldId);
        }

        /**
         * 转化维度信息
         */
        private static String parseDimension(DimensionModel dimensionModel, ParserContext context, List<String> usedFieldIds) {
            // Dimensions are never wrapped in an aggregate: the resolved id is recorded and
            // returned as ${id}.
            String field = dimensionModel.getTable_field();
            String fieldId = FormulaUtils.getFieldId(dimensionModel.getDefault_table(), field, context);
            usedFieldIds.add(fieldId);
            return String.format("${%s}", fieldId);
        }

    }

}
