/*
 * Turns a Calculation intent into the select-item behaviours an attribution query runs. parse
 * accepts only a plain metric. It checks the field type, calc type and aggregate, then branches on
 * how many date points the intention holds. No points gives one summed column. One point gives the
 * current value plus year-over-year and period-over-period values and rates. Two points give a
 * column for each date plus their difference. The nested ExpressionParser builds those formulas as
 * strings and records every field id a formula reads in a list the caller passes in, which becomes
 * the column's field ids.
 */
package com.solberix.plugin.conversation.mapper.parser.attribution;

import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
import com.solberix.plugin.conversation.exception.AIAttributionExpressionNotSupportException;
import com.solberix.plugin.conversation.exception.AIAttributionNotSupportException;
import com.solberix.plugin.conversation.mapper.Parser;
import com.solberix.plugin.conversation.mapper.ParserContext;
import com.solberix.plugin.conversation.mapper.parser.query.utils.FormulaUtils;
import com.solberix.plugin.conversation.model.bi.Behaviour;
import com.solberix.plugin.conversation.model.bi.widget.CountMetric;
import com.solberix.plugin.conversation.model.bi.widget.Metric;
import com.solberix.plugin.conversation.model.bi.widget.base.AggregateType;
import com.solberix.plugin.conversation.model.bi.widget.base.SwiftComputeType;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.AddCalculatedColumn;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.CalculateMetric;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.SelectItem;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.SetAlias;
import com.solberix.plugin.conversation.model.intent.Calculation;
import com.solberix.plugin.conversation.model.intent.Count;
import com.solberix.plugin.conversation.model.intent.DatePoint;
import com.solberix.plugin.conversation.model.intent.DimensionModel;
import com.solberix.plugin.conversation.model.intent.Expression;
import com.solberix.plugin.conversation.model.intent.MetricBase;
import com.solberix.plugin.conversation.model.intent.MetricModel;
import com.solberix.plugin.conversation.model.intent.TimeUnit;
import com.solberix.plugin.conversation.model.intent.base.CalcType;
import com.solberix.plugin.conversation.model.intent.base.OperatorType;
import com.solberix.plugin.conversation.model.intent.base.TimeUnitType;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The class keeps no fields. Its work runs through static helpers that append into the lists
 * passed to them.
 */
@Parser("Calculation")
public class AttributionCalculationParser implements AttributionIntentModelParser<Calculation> {

    /**
     * Only a MetricModel produces behaviours. An Expression throws
     * AIAttributionExpressionNotSupportException. Any other MetricBase, including null, fails both
     * instanceof tests and gives an empty list.
     */
    @Override
    public List<GlobalBehaviour> parse(Calculation calculation, ParserContext context) {
        List<GlobalBehaviour> behaviours = new ArrayList<>();
        MetricBase metricBase = calculation.getMetric();

        //metric
        if (metricBase instanceof MetricModel) {
            handleMetric(calculation, context, ((MetricModel) metricBase), behaviours);
            return behaviours;
        }

        //expression
        if (metricBase instanceof Expression) {
            throw new AIAttributionExpressionNotSupportException();
        }
        return behaviours;
    }

    private static void handleExpression(Calculation calculation, ParserContext context, Expression expression, List<Behaviour> behaviours) {

    }

    /**
     * Validates the field and calc type, then dispatches on the number of date points: zero, one
     * or two. A null list or any other size throws. The SelectItem and Metric built here reach
     * only the one-point branch; the other two branches build their own.
     */
    private static void handleMetric(Calculation calculation, ParserContext context, MetricModel metricBase, List<GlobalBehaviour> behaviours) {
        String field = metricBase.getTable_field();
        //构建一个分析行为，取基础的列值
        SelectItem selectItem = new SelectItem();
        Metric originMetric = new Metric();
        TableFieldInfo fieldInfo = context.getFieldInfo(metricBase.getDefault_table(), field);
        int type = fieldInfo.getType();
        // The column type must be one of the three accepted codes. A non-null calc_type is
        // rejected here, so none of the branches below ever sees a swift-compute calculation.
        if(notBasicColumnType(type) || calculation.getCalc_type() != null){
            throw new AIAttributionNotSupportException();
        }
        // The transferred field name becomes the metric name, and every alias in the one-point
        // branch starts from it.
        String transferName = fieldInfo.getTransferName();
        originMetric.setName(transferName);
        originMetric.setTableName(metricBase.getDefault_table());
        selectItem.setItem(originMetric);

        // The null check is separate, so a missing list raises IllegalArgumentException instead of
        // failing inside isEmpty.
        if(context.intention().getDate_list() == null){
            throw new IllegalArgumentException("date list is null");
        }
        if(Objects.requireNonNull(context.intention().getDate_list()).isEmpty()){
            //无时间相关的计算
            handleMetricWithoutDate(calculation,context,metricBase,behaviours);
        } else {
            int datePointsSize = Objects.requireNonNull(context.intention().getDate_list()).size();
            switch (datePointsSize) {
                case 1:
                    //对比本期、去年同期、上期
                    handleMetricWithDate(context, metricBase, behaviours, originMetric, selectItem);
                    break;
                case 2:
                    //波动
                    handleFluctuationMetric(calculation,context,metricBase,behaviours);
                    break;
                default:
                    throw new RuntimeException("unexpected date list size " + datePointsSize);
            }

        }
    }

    /**
     * True unless type equals one of the three listed codes. Any other value makes handleMetric
     * reject the field.
     */
    private static boolean notBasicColumnType(int type) {
        return type != 32 && type != 16 && type != 48;
    }

    /**
     * Emits five select items over the same column, in this order: current period, same period
     * last year, year-over-year rate, previous period and period-over-period rate. Each item
     * carries a CalculateMetric with the SUM aggregate, followed by its SetAlias. Only the four
     * derived items set a swift compute.
     */
    private static void handleMetricWithDate(ParserContext context, MetricModel metricBase, List<GlobalBehaviour> behaviours, Metric originMetric, SelectItem selectItem) {

        String aggFunc = metricBase.getAgg_func();
        // parseAggregateType maps null and unrecognised names to SUM, so null passes the check
        // below while AVG, MAX or MEDIAN throw.
        AggregateType aggregateType = parseAggregateType(aggFunc);
        if(aggregateType != AggregateType.SUM){
            throw new AIAttributionNotSupportException();
        }
        //本期的汇总
        List<DatePoint> dateList = context.intention().getDate_list();
        // The assert runs only with assertions enabled. The real guarantee is handleMetric's
        // switch, which calls this method only for exactly one date point.
        assert dateList != null && dateList.size() == 1;
        DatePoint datePoint = dateList.get(0);
        // The unit of the single point decides the year-over-year rate compute below.
        TimeUnitType timeUnitType = datePoint.getTimeUnitType();
        // Each derived item gets its own clone() result, while originMetric itself stays on the
        // current-period item.
        Metric yoyValueMetric = originMetric.clone();
        Metric yoyRateMetric = originMetric.clone();
        Metric momValueMetric = originMetric.clone();
        Metric momRateMetric = originMetric.clone();


        //本期
        CalculateMetric calculateMetric = new CalculateMetric();
        // No swift compute is set here, so the current period is a plain aggregate.
        calculateMetric.setAggregateType(aggregateType);
        // This reads the raw agg_func, not the parsed type. Only "SUM" and "AVG" have names and
        // anything else throws. A null agg_func is named as SUM, matching parseAggregateType.
        String aggregateName = getAggregateName(aggFunc == null ? "SUM" : aggFunc);
        //别名 本期+列名+aggregate_type 例如：本期订单销量求和
        String alias = getAlias("本期", originMetric, aggregateName);
        SetAlias calculateMetricAlias = new SetAlias();
        calculateMetricAlias.setAlias(alias);

        //同比值
        CalculateMetric calculateYoyValueMetric = new CalculateMetric();
        calculateYoyValueMetric.setAggregateType(aggregateType);
        // SYNC_YEAR is the same mapping parseSwiftCompute uses for YOY_VALUE.
        SwiftComputeType yoyValue = SwiftComputeType.SYNC_YEAR;
        calculateYoyValueMetric.setSwiftCompute(yoyValue);
        SetAlias calculateYoyValueMetricAlias = new SetAlias();
        calculateYoyValueMetricAlias.setAlias(getAlias("去年同期", originMetric, aggregateName));

        //同比率
        CalculateMetric calculateYoyRateMetric = new CalculateMetric();
        calculateYoyRateMetric.setAggregateType(aggregateType);
        // Mirrors parseSwiftCompute's YOY_RATE case. At YEAR granularity the rate uses MOM_RATE.
        // Any other unit, including null, uses YOY_RATE_YEAR.
        SwiftComputeType yoyRate = timeUnitType == TimeUnitType.YEAR ? SwiftComputeType.MOM_RATE : SwiftComputeType.YOY_RATE_YEAR;
        calculateYoyRateMetric.setSwiftCompute(yoyRate);
        SetAlias calculateYoyRateMetricAlias = new SetAlias();
        // Rate aliases skip getAlias and put the suffix last. For example, a metric named 销量 with
        // SUM gives 销量求和同比率.
        calculateYoyRateMetricAlias.setAlias(originMetric.getName() + aggregateName + "同比率");

        //环比值
        CalculateMetric calculateMomValueMetric = new CalculateMetric();
        // CIRCLE is the same mapping parseSwiftCompute uses for MOM_VALUE.
        calculateMomValueMetric.setSwiftCompute(SwiftComputeType.CIRCLE);
        calculateMomValueMetric.setAggregateType(aggregateType);
        SetAlias calculateMomValueMetricAlias = new SetAlias();
        calculateMomValueMetricAlias.setAlias(getAlias("上期", originMetric, aggregateName));

        //环比率
        CalculateMetric calculateMomRateMetric = new CalculateMetric();
        calculateMomRateMetric.setAggregateType(aggregateType);
        calculateMomRateMetric.setSwiftCompute(SwiftComputeType.MOM_RATE);
        SetAlias calculateMomRateMetricAlias = new SetAlias();
        // The suffix here is 环比 without 率, so the same metric gives 销量求和环比.
        calculateMomRateMetricAlias.setAlias(originMetric.getName() + aggregateName + "环比");

        SelectItem selectItem1 = new SelectItem();
        selectItem1.setItem(yoyValueMetric);
        SelectItem selectItem2 = new SelectItem();
        selectItem2.setItem(yoyRateMetric);
        SelectItem selectItem3 = new SelectItem();
        selectItem3.setItem(momValueMetric);
        SelectItem selectItem4 = new SelectItem();
        selectItem4.setItem(momRateMetric);


        //将行为添加到对应的指标下面
        //本期
        selectItem.addAnalysisBehaviour(calculateMetric);
        selectItem.addAnalysisBehaviour(calculateMetricAlias);

        //去年同期（值）
        selectItem1.addAnalysisBehaviour(calculateYoyValueMetric);
        selectItem1.addAnalysisBehaviour(calculateYoyValueMetricAlias);

        //去年同期（率）
        selectItem2.addAnalysisBehaviour(calculateYoyRateMetric);
        selectItem2.addAnalysisBehaviour(calculateYoyRateMetricAlias);

        //上期（值）
        selectItem3.addAnalysisBehaviour(calculateMomValueMetric);
        selectItem3.addAnalysisBehaviour(calculateMomValueMetricAlias);

        //上期（率）
        selectItem4.addAnalysisBehaviour(calculateMomRateMetric);
        selectItem4.addAnalysisBehaviour(calculateMomRateMetricAlias);

        // The order of these adds fixes the order of the items in the result: current, year-ago
        // value, year-ago rate, previous value, previous rate.
        behaviours.add(selectItem);
        behaviours.add(selectItem1);
        behaviours.add(selectItem2);
        behaviours.add(selectItem3);
        behaviours.add(selectItem4);
    }

    /**
     * Appends a hyphen and a random UUID. Two calls with the same text, such as identical date
     * point strings, still give distinct column names, but a name is never the same from one call
     * to the next.
     */
    private static String concatUUID(String name) {
        String uuid = UUID.randomUUID().toString();
        return name + "-" + uuid;
    }

    @NotNull
    private static String getAlias(String calculateAlias, Metric originMetric, String aggregateType) {
        return calculateAlias + originMetric.getName() + aggregateType;
    }

    /**
     * Only SUM and AVG have display names; any other string throws. A null argument would fail in
     * the string switch, so callers must pass a non-null name.
     */
    private static String getAggregateName(String aggFunction){

        switch(aggFunction){
            case "SUM":
                return "求和";
            case "AVG":
                return "平均值";
            default:
                throw new RuntimeException("attribution not support aggFunction: "+aggFunction);
        }
    }

    /**
     * Builds three calculated columns from the two date points: the metric filtered to the first
     * date, the metric filtered to the second, and their difference. Each is exposed as a summed
     * select item aliased by its generated column name. handleMetric guarantees exactly two date
     * points. Nothing is added when the calculation's metric is not a MetricModel.
     */
    private static void handleFluctuationMetric(Calculation calculation, ParserContext context, MetricModel metricBase, List<GlobalBehaviour> behaviours) {
        // As in the one-point branch, only an agg_func that parses to SUM gets through.
        if (parseAggregateType(metricBase.getAgg_func()) != AggregateType.SUM) {
            throw new AIAttributionNotSupportException();
        }
        List<DatePoint> dateList = context.intention().getDate_list();
        DatePoint firstDatePoint = dateList.get(0);
        DatePoint secondDatePoint = dateList.get(1);


        //寻找dateDimension，后面构造条件
        DimensionModel dateDimensionModel = null;
        // The first date range wins. Without any date range, the first time unit's dimension is
        // used. If both lists are empty, the method throws.
        if(!context.intention().getDate_range_list().isEmpty()){
            dateDimensionModel = context.intention().getDate_range_list().get(0).getDimension();
        } else if(!context.intention().getTime_unit_list().isEmpty()){
            dateDimensionModel = context.intention().getTime_unit_list().get(0).getDimension();
        }
        if(dateDimensionModel == null){
            throw new RuntimeException("dateDimension not exist");
        }
        MetricBase originMetricModel = calculation.getMetric();
        if (originMetricModel instanceof MetricModel) {
            MetricModel metricModel = (MetricModel) originMetricModel;
            // The transferred name goes only into the column names. The formulas themselves refer
            // to field ids.
            String transferName = context.getFieldInfo(metricModel.getDefault_table(), metricModel.getTable_field()).getTransferName();
            // Each formula gets its own id list, so each column lists only the ids that its
            // formula reads.
            List<String> usedFirstFields = new ArrayList<>();

            //构造第一个DEF_ADD的公式
            String firstDateExpression = ExpressionParser.parseDatePointFilter(metricModel, firstDatePoint, dateDimensionModel, usedFirstFields, context);
            List<String> usedSecondFields = new ArrayList<>();
            //构造第二个DEF_ADD的公式
            String secondDateExpression = ExpressionParser.parseDatePointFilter(metricModel, secondDatePoint, dateDimensionModel, usedSecondFields, context);

            //构造第一个日期计算列
            AddCalculatedColumn addFirstCalculatedColumn = new AddCalculatedColumn();
            // Names take the form of the date point's toString text, then 的, the transferred name,
            // a hyphen and a UUID.
            String firstCalculatedColumnName = concatUUID(String.format("%s的%s", firstDatePoint.toString(), transferName));
            addFirstCalculatedColumn.setName(firstCalculatedColumnName);
            addFirstCalculatedColumn.setFormula(firstDateExpression);
            addFirstCalculatedColumn.setFieldIds(usedFirstFields);

            //构造第二个日期计算列
            AddCalculatedColumn addSecondCalculatedColumn = new AddCalculatedColumn();
            String secondCalculatedColumnName = concatUUID(String.format("%s的%s", secondDatePoint.toString(), transferName));
            addSecondCalculatedColumn.setName(secondCalculatedColumnName);
            addSecondCalculatedColumn.setFormula(secondDateExpression);
            addSecondCalculatedColumn.setFieldIds(usedSecondFields);

            // The difference repeats both DEF_ADD formulas verbatim instead of referring to the
            // new columns. A positive compares result puts the first formula before the minus
            // sign; zero or negative puts the second first.
            String fluctuationExpression = firstDatePoint.compares(secondDatePoint) > 0 ? String.format("%s - %s", firstDateExpression, secondDateExpression) : String.format("%s - %s", secondDateExpression, firstDateExpression);
            AddCalculatedColumn fluctuationCalculatedColumn = new AddCalculatedColumn();
            String fluctuationName = concatUUID("波动值");
            fluctuationCalculatedColumn.setName(fluctuationName);
            fluctuationCalculatedColumn.setFormula(fluctuationExpression);
            // Merges both id lists, dropping repeats but keeping first-seen order. For example,
            // [m, d] and [m, d] become [m, d].
            List<String> fieldIds = Stream.concat(usedFirstFields.stream(), usedSecondFields.stream())
                    .distinct().collect(Collectors.toList());
            fluctuationCalculatedColumn.setFieldIds(fieldIds);

            SelectItem selectItem1 = new SelectItem();
            SelectItem selectItem2 = new SelectItem();
            SelectItem selectItem3 = new SelectItem();

            // Each metric is named after its generated column, so each select item reads the
            // column added in its own preprocessing. All three use the metric's default table.
            Metric firstMetric = new Metric();
            firstMetric.setName(addFirstCalculatedColumn.getName());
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

            // The aggregate is SUM, the only agg_func let through above, and a null swift compute
            // means a plain aggregate.
            CalculateMetric calculateFirstMetric = new CalculateMetric();
            calculateFirstMetric.setSwiftCompute(null);
            calculateFirstMetric.setAggregateType(AggregateType.SUM);
            SetAlias calculateFirstMetricAlias = new SetAlias();
            // The alias is the full generated name, UUID suffix included.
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

            // Each column definition goes into its own item's preprocessing behaviours, apart from
            // the analysis behaviours added below.
            selectItem1.addPreprocessingBehaviour(addFirstCalculatedColumn);
            selectItem2.addPreprocessingBehaviour(addSecondCalculatedColumn);
            selectItem3.addPreprocessingBehaviour(fluctuationCalculatedColumn);

            selectItem1.addAnalysisBehaviour(calculateFirstMetric);
            selectItem1.addAnalysisBehaviour(calculateFirstMetricAlias);
            selectItem2.addAnalysisBehaviour(calculateSecondMetric);
            selectItem2.addAnalysisBehaviour(calculateSecondMetricAlias);
            selectItem3.addAnalysisBehaviour(calculateFluctuationMetric);
            selectItem3.addAnalysisBehaviour(calculateFluctuationMetricAlias);


            // The items are appended in the order first date, second date, difference.
            List<GlobalBehaviour> fluctuationBehaviours = Arrays.asList(selectItem1, selectItem2, selectItem3);
            behaviours.addAll(fluctuationBehaviours);
        }
    }


    /**
     * just single metric without date
     *
     * @param calculation intent model
     * @param context     context
     * @param metricBase  metric of the calculation
     * @param behaviours  add metric to behaviours
     */
    private static void handleMetricWithoutDate(Calculation calculation, ParserContext context, MetricModel metricBase, List<GlobalBehaviour> behaviours) {

        String field = metricBase.getTable_field();
        //构建一个分析行为，取基础的列值
        SelectItem selectItem = new SelectItem();
        Metric metric = new Metric();
        // The field info is looked up again from the same table and field that handleMetric
        // already checked.
        String transferName = context.getFieldInfo(metricBase.getDefault_table(), field).getTransferName();
        metric.setName(transferName);
        metric.setTableName(metricBase.getDefault_table());
        selectItem.setItem(metric);

        //构建一下计算内容
        CalculateMetric calculateMetric = new CalculateMetric();
        CalcType calcType = calculation.getCalc_type();
        // handleMetric has already thrown for any non-null calc_type, so on that path only this
        // branch runs.
        if(calcType == null){
            String aggFunc = metricBase.getAgg_func();
            // As in the dated branches, only an agg_func that parses to SUM is allowed.
            AggregateType aggregateType = parseAggregateType(aggFunc);
            if(aggregateType != AggregateType.SUM){
                throw new AIAttributionNotSupportException();
            }
            calculateMetric.setAggregateType(aggregateType);

            selectItem.addAnalysisBehaviour(calculateMetric);

            // An alias is added only when the display mention differs from the transferred field
            // name; a mention equal to it leaves the column unaliased. getDisplay_mention must not
            // return null here, since equals is called on it.
            if(!calculation.getDisplay_mention().equals(transferName)){
                SetAlias setAlias = new SetAlias();
                setAlias.setAlias(calculation.getDisplay_mention());
                selectItem.addAnalysisBehaviour(setAlias);
            }
            behaviours.add(selectItem);
        } else{
            throw new RuntimeException("attribution not support SwiftCompute Metric");
        }
    }

    @NotNull
    private static Metric handleCount(Calculation calculation, ParserContext context, Count count, List<GlobalBehaviour> behaviours) {
        SelectItem selectItem = new SelectItem();

        CountMetric countMetric = new CountMetric();
        countMetric.setTableName(count.getDefault_table());
        DimensionModel dimensionModel = count.getDimension();

        // Without a dimension, the CountMetric's dimension is never set.
        if(dimensionModel != null){
            countMetric.setDimension(context.getFieldInfo(dimensionModel.getDefault_table(), dimensionModel.getTable_field()).getTransferName());
        }

        selectItem.setItem(countMetric);

        //构建一下计算内容
        CalculateMetric calculateMetric = new CalculateMetric();
        CalcType calcType = calculation.getCalc_type();
        // A null calc type leaves the swift compute unset.
        if (calcType != null) {
            SwiftComputeType swiftComputeType = parseSwiftCompute(calcType, context, calculation);
            calculateMetric.setSwiftCompute(swiftComputeType);
        }

        String aggFunc = count.getAgg_func();
        AggregateType aggregateType = parseAggregateType(aggFunc);
        calculateMetric.setAggregateType(aggregateType);

        //别名
        SetAlias setAlias = new SetAlias();
        setAlias.setAlias(calculation.getDisplay_mention());
        selectItem.addAnalysisBehaviour(setAlias);
        behaviours.add(selectItem);

        selectItem.addAnalysisBehaviour(calculateMetric);

        return countMetric;
    }

    @NotNull
    private static Metric handleExpression(Calculation calculation, ParserContext context, MetricBase metricBase, List<GlobalBehaviour> behaviours) {
        Expression expression = (Expression) metricBase;
        List<String> usedIdList = new ArrayList<>();
        // Field ids are recorded as the formula is built, left operand first.
        String exp = ExpressionParser.parseExpression(expression, context, usedIdList);

        boolean isPublicField = isPublicField(expression);
        String metricTableName = getMetricBaseName(expression.getLeft());
        String tableName = isPublicField ? "public_fields" : metricTableName;
        return handleCalculatedColumn(calculation, context, metricBase.getDisplay_mention(), behaviours, exp, usedIdList, tableName);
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

        //构建一下计算内容
        CalculateMetric calculateMetric = new CalculateMetric();
        CalcType calcType = calculation.getCalc_type();
        if (calcType != null) {
            SwiftComputeType swiftComputeType = parseSwiftCompute(calcType, context, calculation);

            calculateMetric.setSwiftCompute(swiftComputeType);
        }

        // Because this goes through parseAggregateType, a null agg_func becomes SUM.
        String aggFunc = calculation.getMetric().getAgg_func();
        AggregateType aggregateType = parseAggregateType(aggFunc);
        calculateMetric.setAggregateType(aggregateType);

        //别名
        SetAlias setAlias = new SetAlias();
        setAlias.setAlias(calculation.getDisplay_mention());

        selectItem.addAnalysisBehaviour(setAlias);
        selectItem.addAnalysisBehaviour(calculateMetric);
        selectItem.addPreprocessingBehaviour(addCalculatedColumn);
        behaviours.add(selectItem);
        return metric;
    }

    /**
     * Builds a column that divides the metric's sum by the count of distinct dates. The last time
     * unit supplies the date field. The unit before it, when present, groups both sides by period.
     * At least one time unit is required, or the get call below fails.
     */
    private static Metric handleAUM(Calculation calculation, ParserContext context, MetricModel metricModel, List<GlobalBehaviour> behaviours) {
        // 指标求和 / 去重后的天数

        String defaultTable = metricModel.getDefault_table();
        List<TimeUnit> timeUnitList = context.intention().getTime_unit_list();

        TimeUnit countTimeUnit = null;
        // With only one time unit there is no outer period, and countTimeUnit stays null.
        if (timeUnitList.size() >= 2) {
            countTimeUnit = timeUnitList.get(timeUnitList.size() - 2);
        }
        TimeUnit dailyTimeUnit = timeUnitList.get(timeUnitList.size() - 1);
        DimensionModel dimensionModel = dailyTimeUnit.getDimension();
        // A fresh DimensionModel is built from the daily dimension's field and table. Those two
        // values are all the formula builders read from it.
        DimensionModel dateDimensionModel = new DimensionModel(dimensionModel.getTable_field(), dimensionModel.getTable_field(), dimensionModel.getDefault_table(), false,
                Collections.emptyList(), Collections.emptyMap(), Integer.MAX_VALUE);
        List<String> usedFieldIds = new ArrayList<>();
        List<DimensionModel> dimensionList = context.intention().getDimension_list();

        // The result has the shape DEF(SUM_AGG(${m}), [...]) / DEF(COUNTD_AGG(${d}), [...]). For
        // example, time units [MONTH, DAY] give both lists YEAR(${d}), MONTH(${d}), with the
        // intention's dimensions added on the sum side.
        String AUMExpression = ExpressionParser.parseAUM(metricModel, countTimeUnit, dateDimensionModel, usedFieldIds, context, dimensionList);

        // If the metric's table and the date field's table differ, the column is placed under
        // public_fields.
        boolean sameTable = defaultTable.equals(dateDimensionModel.getDefault_table());
        String tableName = sameTable ? defaultTable : "public_fields";
        // Plain concatenation: a day unit mention 日 and a metric mention 余额 give 日余额.
        String displayName = dailyTimeUnit.getDisplay_mention() + metricModel.getDisplay_mention();
        return handleCalculatedColumn(calculation, context, displayName, behaviours, AUMExpression, usedFieldIds, tableName);
    }

    /**
     * True only when the last time unit is DAY and the metric's agg_func is AVG. An empty time
     * unit list gives false.
     */
    private static boolean isAUM(Calculation calculation, ParserContext context) {
        String aggFunc = calculation.getMetric().getAgg_func();
        List<TimeUnit> timeUnitList = context.intention().getTime_unit_list();
        if (!timeUnitList.isEmpty()) {
            // AUM查询必须有下面两个条件
            TimeUnit timeUnit = timeUnitList.get(timeUnitList.size() - 1);
            return timeUnit.getTime_unit() == TimeUnitType.DAY && StringUtils.equals(aggFunc, "AVG");
        }
        return false;
    }

    /**
     * Follows left operands down to the first MetricModel and returns its table. For example,
     * ((A.x + B.y) * C.z) gives A. Any other MetricBase type throws.
     */
    private static String getMetricBaseName(MetricBase metricBase) {
        if (metricBase instanceof Expression) {
            return getMetricBaseName(((Expression) metricBase).getLeft());
        } else if (metricBase instanceof MetricModel) {
            return ((MetricModel) metricBase).getDefault_table();
        } else {
            throw new RuntimeException("unexpected metric base type:" + metricBase.getClass().getName());
        }
    }

    /**
     * Checks the expression's own two operands through the overload below.
     */
    private static boolean isPublicField(Expression expression) {
        MetricBase left = expression.getLeft();
        MetricBase right = expression.getRight();
        return isPublicField(left, right);
    }

    /**
     * Compares tables only for two metrics that are siblings in one node; otherwise it searches
     * the left subtree, then the right. For example, (A.x + (A.y * B.z)) is true through the inner
     * node. ((A.x + A.y) + B.z) is false, because B.z sits beside an expression, not a metric.
     */
    private static boolean isPublicField(MetricBase left, MetricBase right) {
        if (left instanceof MetricModel && right instanceof MetricModel) {
            MetricModel leftModel = (MetricModel) left;
            MetricModel rightModel = (MetricModel) right;
            return !leftModel.getDefault_table().equals(rightModel.getDefault_table());
        } else {
            if (left instanceof Expression && isPublicField(((Expression) left))) {
                return true;
            }
            if (right instanceof Expression) {
                return isPublicField(((Expression) right));
            }
            return false;
        }
    }

    /**
     * Maps intent calc types to widget compute types; any calc type not listed throws. Only
     * YOY_RATE and YOY_GROWTH depend on the time unit: they switch to their MOM forms at YEAR
     * granularity. With no time units the unit is null and the year-based forms are used.
     */
    private static SwiftComputeType parseSwiftCompute(CalcType calcType, ParserContext context, Calculation calculation) {

        List<TimeUnit> timeUnitList = context.intention().getTime_unit_list();
        TimeUnitType timeUnitType = null;

        if (!timeUnitList.isEmpty()) {
            // Only the last time unit in the list is consulted.
            timeUnitType = timeUnitList.get(timeUnitList.size() - 1).getTime_unit();
        }

        switch (calcType) {
            case PROPORTION:
                return SwiftComputeType.PROPORTION;
            case GROUP_BY_PROPORTION:
                return SwiftComputeType.GROUP_BY_PROPORTION;
            case YOY_RATE:
                if(timeUnitType == TimeUnitType.YEAR){
                    return SwiftComputeType.MOM_RATE;
                } else {
                    return SwiftComputeType.YOY_RATE_YEAR;
                }
            case YOY_VALUE:
                return SwiftComputeType.SYNC_YEAR;
            case YOY_GROWTH:
                if(timeUnitType == TimeUnitType.YEAR){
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
                // RANK maps to a descending rank and RANK_ASC to an ascending one.
                return SwiftComputeType.DESC_RANK;
            case RANK_ASC:
                return SwiftComputeType.ASC_RANK;
            default:
                throw new RuntimeException("Not support calType :" + calcType);
        }
    }

    /**
     * null and any unrecognised name fall back to SUM, so an unsupported name such as COUNT also
     * yields a sum. MEDIAN maps to the constant MEDIUM.
     */
    private static AggregateType parseAggregateType(String aggregateFunction) {
        if (aggregateFunction == null) {
            // 默认是sum的查询
            return AggregateType.SUM;
        }
        switch (aggregateFunction) {
            case "SUM":
                return AggregateType.SUM;
            case "AVG":
                return AggregateType.AVG;
            case "STDDEV":
                return AggregateType.STDDEV;
            case "MEDIAN":
                return AggregateType.MEDIUM;
            case "VARIANCE":
                return AggregateType.VARIANCE;
            case "MAX":
                return AggregateType.MAX;
            case "MIN":
                return AggregateType.MIN;
            default:
                return AggregateType.SUM;
        }

    }

    /**
     * Builds formula strings from intent models. The two leaf builders, parseMetric and
     * parseDimension, append each field id they emit to the caller's usedFieldIds, in emission
     * order and keeping repeats. Every builder that reaches them passes that list down.
     */
    private static class ExpressionParser {
        /**
         * convert expression to formula
         *
         * @param expression   expression in intent
         * @param context      context of parse
         * @param usedFieldIds collects the field ids used by the formula
         * @return formula
         */
        public static String parseExpression(Expression expression, ParserContext context, List<String> usedFieldIds) {
            MetricBase left = expression.getLeft();
            String leftExpression = parseMetricBase(left, context, usedFieldIds);
            // The right side is parsed and its ids recorded even when there is no operator and
            // only the left text is returned.
            String rightExpression = parseMetricBase(expression.getRight(), context, usedFieldIds);
            // parseOperatorType pads its symbol with spaces, so ADD on ids a and b gives
            // (SUM_AGG(${a})  +  SUM_AGG(${b})) with double spaces.
            if (expression.getOperator_type() != null) {
                return String.format("(%s %s %s)", leftExpression, parseOperatorType(expression.getOperator_type()),
                        rightExpression);
            }
            return leftExpression;
        }

        public static String parseDatePointFilter(MetricModel metricModel, DatePoint datePoint, DimensionModel dateDimension, List<String> usedFieldIds, ParserContext context) {
            // The middle list is always empty. A null date point leaves the last list as [].
            return String.format("DEF_ADD(%s, [], [%s])", parseMetric(metricModel, context, usedFieldIds),
                    parseDateDimension(datePoint, dateDimension, usedFieldIds, context));
        }

        public static String parseAUM(MetricModel metricModel, @Nullable TimeUnit countTimeUnit, DimensionModel dateDimension, List<String> usedFieldIds,
                                      ParserContext context, List<DimensionModel> dimensionList) {
            // The sum side's ids are appended before the distinct-count side's ids.
            String metricSUM = parseMetricSUM(metricModel, countTimeUnit, dateDimension, context, usedFieldIds, dimensionList);
            String countDistinctDays = parseCountDistinctDays(countTimeUnit, dateDimension, context, usedFieldIds);

            // The two operands are not wrapped in extra parentheses; each is already a DEF call.
            return String.format("%s / %s", metricSUM, countDistinctDays);
        }

        public static String parseBasicOperation(String tableName, String firstMetricName, String op, String secondMetricName) {
            // Builds ${table_first} op ${table_second}. For example, t, a, + and b give ${t_a} +
            // ${t_b}. Unlike the other builders, it records no field ids.
            return String.format("${%s_%s} %s ${%s_%s}", tableName, firstMetricName, op, tableName, secondMetricName);
        }

        private static String parseCountDistinctDays(@Nullable TimeUnit countTimeUnit, DimensionModel dateDimension, ParserContext context, List<String> usedFieldIds) {
            // Without a period, distinct dates are counted with an empty list:
            // DEF(COUNTD_AGG(${d}), []). With a MONTH period, the list becomes YEAR(${d}),
            // MONTH(${d}).
            if (countTimeUnit == null) {
                return String.format("DEF(COUNTD_AGG(%s), [])", parseDimension(dateDimension, context, usedFieldIds));
            } else {
                return String.format("DEF(COUNTD_AGG(%s), [%s])", parseDimension(dateDimension, context, usedFieldIds),
                        parseDateDimension(countTimeUnit, dateDimension, usedFieldIds, context));
            }
        }

        private static String parseMetricSUM(MetricModel metricModel, @Nullable TimeUnit countTimeUnit, DimensionModel dateDimension,
                                             ParserContext context, List<String> usedFieldIds, List<DimensionModel> dimensionList) {
            // Four cases, by whether a period exists and whether there are dimensions. With both,
            // the date parts come first: a YEAR period and dimensions x and y give
            // DEF(SUM_AGG(${m}), [YEAR(${d}), ${x}, ${y}]).
            if (countTimeUnit == null && dimensionList.isEmpty()) {
                return String.format("DEF(%s, [])", parseMetric(metricModel, context, usedFieldIds));
            } else if (countTimeUnit != null && dimensionList.isEmpty()) {
                return String.format("DEF(%s, [%s])", parseMetric(metricModel, context, usedFieldIds),
                        parseDateDimension(countTimeUnit, dateDimension, usedFieldIds, context));
            } else if (countTimeUnit != null) {
                return String.format("DEF(%s, [%s, %s])", parseMetric(metricModel, context, usedFieldIds),
                        parseDateDimension(countTimeUnit, dateDimension, usedFieldIds, context), parseDimension(usedFieldIds, context, dimensionList));
            } else {
                return String.format("DEF(%s, [%s])", parseMetric(metricModel, context, usedFieldIds),
                        parseDimension(usedFieldIds, context, dimensionList));
            }
        }

        private static String parseDimension(List<String> usedFieldIds, ParserContext context, List<DimensionModel> dimensionList) {
            StringBuilder dimensionIds = new StringBuilder();
            // Joins the references with a comma and a space, with no trailing separator. An empty
            // list gives an empty string.
            for (int i = 0; i < dimensionList.size(); i++) {
                if (i != dimensionList.size() - 1) {
                    dimensionIds.append(parseDimension(dimensionList.get(i), context, usedFieldIds)).append(", ");
                } else {
                    dimensionIds.append(parseDimension(dimensionList.get(i), context, usedFieldIds));
                }
            }
            return dimensionIds.toString();
        }

        private static String parseDateDimension(DatePoint datePoint, DimensionModel dateDimension, List<String> usedFieldIds, ParserContext context) {
            // A null point returns an empty string, leaving the caller's brackets empty.
            if (datePoint == null) {
                return "";
            }
            // The date id is recorded before any validation, so a point that throws below has
            // already appended it.
            String dimensionId = parseDimension(dateDimension, context, usedFieldIds);
            if (datePoint.getYear() == -1) {
                throw new RuntimeException("unexpected date point : " + datePoint);
            }
            // Precedence is month with day, then month alone, then quarter, then week, then year
            // alone. A point with a month ignores its quarter and week. A point with a day but no
            // month, quarter or week reaches the final else and throws.
            if (datePoint.getMonth() != -1 && datePoint.getDay() != -1) {
                return String.format("YEAR(%s) = %s, MONTH(%s) = %s, DAY(%s) = %s", dimensionId,
                        datePoint.getYear(), dimensionId, datePoint.getMonth(), dimensionId, datePoint.getDay());
            } else if (datePoint.getMonth() != -1 && datePoint.getDay() == -1) {
                return String.format("YEAR(%s) = %s, MONTH(%s) = %s", dimensionId,
                        datePoint.getYear(), dimensionId, datePoint.getMonth());
            } else if (datePoint.getQuarter() != -1) {
                return String.format("YEAR(%s) = %s, QUARTER(%s) = %s", dimensionId, datePoint.getYear(),
                        dimensionId, datePoint.getQuarter());
            } else if (datePoint.getWeek() != -1) {
                return String.format("YEAR(%s) = %s, WEEK(%s) = %s", dimensionId, datePoint.getYear(),
                        dimensionId, datePoint.getWeek());
            } else if (datePoint.getYear() != -1 && datePoint.getWeek() == -1 && datePoint.getQuarter() == -1 && datePoint.getMonth() == -1 && datePoint.getDay() == -1) {
                return String.format("YEAR(%s) = %s", dimensionId, datePoint.getYear());
            } else {
                throw new RuntimeException("unexpected date point : " + datePoint);
            }
        }

        /**
         * Returns group-by parts, not equalities, and always puts YEAR in front of the finer part.
         * A DAY unit or any other unlisted unit throws, so a DAY before the last time unit in
         * handleAUM fails here.
         */
        private static String parseDateDimension(TimeUnit countTimeUnit, DimensionModel dateDimension, List<String> usedFieldIds, ParserContext context) {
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
                    throw new RuntimeException("unexpected count time unit :" + countTimeUnit.toString());
            }
        }

        private static String parseOperatorType(OperatorType operator) {
            // Each symbol carries a space on both sides, which parseExpression's format pads
            // again.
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
         * Recurses through nested expressions, so leaf ids are recorded in left-to-right order
         * across the whole tree.
         */
        private static String parseMetricBase(MetricBase metricBase, ParserContext context, List<String> usedFieldIds) {
            if (metricBase instanceof MetricModel) {
                return parseMetric((MetricModel) metricBase, context, usedFieldIds);
            } else if (metricBase instanceof Expression) {
                return parseExpression((Expression) metricBase, context, usedFieldIds);
            } else {
                throw new RuntimeException("Not support metric base :" + metricBase.getClass().getName());
            }
        }

        /**
         * Every metric is wrapped in SUM_AGG whatever its own agg_func says.
         */
        private static String parseMetric(MetricModel metricModel, ParserContext context, List<String> usedFieldIds) {
            String field = metricModel.getTable_field();
            // FormulaUtils resolves the table and field pair to the id used both in the formula
            // and in the recorded list.
            String fieldId = FormulaUtils.getFieldId(metricModel.getDefault_table(), field, context);
            usedFieldIds.add(fieldId);
            return String.format("SUM_AGG(${%s})", fieldId);
        }

        /**
         * Dimensions are emitted as bare references with no aggregation, for callers to wrap in
         * date functions or group lists.
         */
        private static String parseDimension(DimensionModel dimensionModel, ParserContext context, List<String> usedFieldIds) {
            String field = dimensionModel.getTable_field();
            String fieldId = FormulaUtils.getFieldId(dimensionModel.getDefault_table(), field, context);
            usedFieldIds.add(fieldId);
            return String.format("${%s}", fieldId);
        }
    }
}
